/*
 * Wraps a capture sender in a Runnable so VoiceEngine.stopSend can hand it to a thread strategy,
 * which then stops the sender's recorder through releaseSender.
 */
package com.netease.nrtc.voice;

final class StopSenderTask implements Runnable {

    private final VoiceEngine.CaptureSender sender;

    private StopSenderTask(VoiceEngine.CaptureSender sender) {
        this.sender = sender;
    }

    static Runnable create(VoiceEngine.CaptureSender sender) {
        return new StopSenderTask(sender);
    }

    @Override
    public void run() {
        VoiceEngine.releaseSender(sender);
    }
}
