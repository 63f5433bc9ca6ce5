package com.garvevik.bell;

/**
 * The audio service that the soundboard screens bind to and send their playback actions.
 */
public class SoundboardService extends AudioService {

    /**
     * Each action string must match the one in the intents sent to this service. Changing one here
     * alone breaks that control.
     */
    @Override
    public String getPlayAction() {
        return "com.garvevik.bell.soundboard.action.PLAY";
    }

    @Override
    public String getPauseAction() {
        return "com.garvevik.bell.soundboard.action.PAUSE";
    }

    @Override
    public String getStopAction() {
        return "com.garvevik.bell.soundboard.action.STOP";
    }

    @Override
    public String getPreviousAction() {
        return "com.garvevik.bell.soundboard.action.PREVIOUS";
    }

    @Override
    public String getNextAction() {
        return "com.garvevik.bell.soundboard.action.NEXT";
    }
}
