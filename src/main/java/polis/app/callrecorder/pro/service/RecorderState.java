package polis.app.callrecorder.pro.service;

public enum RecorderState {
    INITIALIZING, READY, RECORDING, STOPPED, ERROR
}
