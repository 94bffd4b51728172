package polis.app.callrecorder.pro.common;

/** One logged call; id is its row in the call log. */
public class CallLogEntry {
    final String name;
    final String phoneNumber;
    final String callState;
    final long startTime;
    final int duration;
    final String path;
    final int id;

    public CallLogEntry(String name, String phoneNumber, String callState, long startTime, int duration, String path, int id) {
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.callState = callState;
        this.startTime = startTime;
        this.duration = duration;
        this.path = path;
        this.id = id;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getCallState() {
        return callState;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getPath() {
        return path;
    }
}
