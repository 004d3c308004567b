package com.renveno.meghavani.audio;

/** SKELETON: filled by the broadcast work. */
public class IcecastStreamer {
    public interface Callback { void onConnected(); void onError(String message); void onSourceFinished(); }
    public IcecastStreamer(String mount, String stream, String token, Callback cb) { this(mount, stream, token, cb, null); }
    public IcecastStreamer(String mount, String stream, String token, Callback cb, FileSource source) { }
    public void start() { }
    public void stop() { }
    public void setOnHold(boolean held) { }
}
