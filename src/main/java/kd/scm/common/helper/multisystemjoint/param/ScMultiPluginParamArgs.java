package kd.scm.common.helper.multisystemjoint.param;

/**
 * The service config of an execute scheme entry that runs a plug-in: the plug-in's class.
 */
public class ScMultiPluginParamArgs {
    /**
     * Holds the class name as text. It stays null until set.
     */
    private String executePlugin;

    public String getExecutePlugin() {
        return executePlugin;
    }

    public void setExecutePlugin(String executePlugin) {
        this.executePlugin = executePlugin;
    }
}
