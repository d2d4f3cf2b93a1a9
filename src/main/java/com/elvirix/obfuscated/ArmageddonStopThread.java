package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.stresstest.armageddon.Test;

public final class ArmageddonStopThread extends Thread {

    @Override
    public void run() {
        // Stops the test, passing on whether cleanup was requested.
        Test.stopTest(Test.cleanupRequested);
    }

}
