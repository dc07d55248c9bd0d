/*
 * Rejects deleting a channel record when MultiDataChannelHelper.checkBillReference returns text
 * for its id, adding that text as the record's error message.
 */
package kd.scm.pbd.opplugin.multijoint;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.helper.multisystemjoint.business.MultiDataChannelHelper;

/**
 * 数据交互平台-集成渠道信息列表-删除校验器
 * 检查渠道编码在其它业务数据中已经被引用，不可删除
 *
 */
public final class PbdDataChannelDeleteValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
		StringBuilder checkMessage = null;
		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			// A fresh builder is made for each record so one record's message never carries into
			// the next; an empty result from the helper means no error.
			checkMessage = new StringBuilder();
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			String channelId = dataEntity.getString("id");
			checkMessage.append(MultiDataChannelHelper.checkBillReference(channelId));

			if (checkMessage.length() > 0) {
				this.addErrorMessage(extendedDataEntity, checkMessage.toString());
			}
		}
	}
}
