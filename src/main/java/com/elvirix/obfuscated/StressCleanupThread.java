package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.stresstest.StressTest;

final public class StressCleanupThread extends Thread
{

@Override
public void run() {
    // Cleanup runs only when StressTest.cleanupMode is set.
    if (StressTest.cleanupMode) {
        StressTest.cleanup();
    }
}
}
