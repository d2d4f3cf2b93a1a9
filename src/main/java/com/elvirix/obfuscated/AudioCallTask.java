package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.j2seapi.J2SEClient;
import de.zaldevex.telco.voip.stresstest.StressTest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Starts group calls with a randomly chosen sound file.
 */
public class AudioCallTask extends ScheduledAction
{
    private long playbackDuration = 0;
    private J2SEClient client;
    private StressConfig config;
    private StressRunner soundSource;

    public AudioCallTask(StressConfig config, J2SEClient client, StressRunner soundSource){
        this.config = config;
        this.client = client;
        this.soundSource = soundSource;
        client.addPacketHandler(13, new StartCallResponseHandler(this));
    }

    @Override
    protected long computeNextRun(long lastRunTime) {
        // The wait scales with the playback length, inversely with activity, and with the number
        // of clients. For example, 10250 ms playback, activity 0.5 and 4 clients gives about 20500
        // * 4 = 82000 ms, with jitter 0.2 applied to the playback length.
        long waitingTime = (long) (StressConfig.jitter(playbackDuration, 0.2) / config.activity) * client.getClientListController().getNoClients();
        return lastRunTime + playbackDuration + waitingTime;
    }

    /**
     * Stops the running group call.
     */
    @Override
    protected void cancel() {
        client.stopGroupCall();
    }

    @Override
    protected void performAction() {
        File file = StressTest.waveFiles[(int) (Math.random() * StressTest.waveFiles.length)];

        // 16 bytes count as one millisecond. For example, a 160000 byte file gives 10000 + 250 =
        // 10250 ms. This is set even when the file then cannot be opened.
        playbackDuration = file.length() / 16 + 250; // plus a margin of 250 ms
        try {
            // The stream is set before startGroupCall so that the call plays the newly chosen
            // file.
            soundSource.inputStream = new FileInputStream(file);
        }
        catch (FileNotFoundException e) {
            otherCount++;
            System.out.println("[" + client.getUserId() + "]  ### ERROR: soundfile not found ### ");
            return;
        }
        totalCount++;
        client.startGroupCall();
    }
}
