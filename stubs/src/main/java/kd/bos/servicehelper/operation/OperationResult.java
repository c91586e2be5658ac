// Stand-in for the host platform: the outcome of an operation.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private final List<String> messages = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public List<String> getMessages() {
        return messages;
    }

    void fail(List<String> errors) {
        success = false;
        messages.addAll(errors);
    }
}
