package kd.scm.pbd.domain.model.esconfig;

/**
 * The result of writing an ES index: whether every document went in, the index, the number of
 * documents written and a message.
 */
public class EsSyncResult {
    /**
     * success is false when any document failed, while count still holds the documents that went
     * in.
     */
    private final boolean success;
    private final String index;
    private final int count;
    private final String message;

    public EsSyncResult(boolean success, String index, int count, String message) {
        this.success = success;
        this.index = index;
        this.count = count;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getIndex() {
        return index;
    }

    public int getCount() {
        return count;
    }

    public String getMessage() {
        return message;
    }
}
