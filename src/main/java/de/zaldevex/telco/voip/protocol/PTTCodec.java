package de.zaldevex.telco.voip.protocol;

/**
 * Voice codec of a call: its number and parameters. Codec 0 is Speex.
 */
public class PTTCodec {

	public static final PTTCodec DEFAULT_CODEC = new PTTCodec(0, "");

	public int codecNo;
	public String codecParams;

	public PTTCodec(int codecNo, String codecParams) {
		this.codecNo = codecNo;
		this.codecParams = codecParams;
	}

	@Override
	public String toString() {
		return codecNo + ":" + codecParams;
	}
}
