package de.zaldevex.telco.voip.cli;

import java.io.EOFException;
import java.io.IOException;

/**
 * This interface abstracts the terminal capabilities needed for the PTTCli.
 */

public interface PTTCliIO {

    public void writeLine(String writeLine);

    /**
     * EOFException signals the end of input, separately from other I/O failures.
     */
    public String readLine() throws EOFException, IOException;

}
