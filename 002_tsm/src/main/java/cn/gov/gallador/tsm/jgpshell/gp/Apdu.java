/*
 * Byte constants for building APDU headers: class bytes, instruction codes named by their command,
 * and P1, P2 and Le values, each name ending in its hex value. Values of 0x80 and above need the
 * (byte) cast and are stored as negative Java bytes.
 */
package cn.gov.gallador.tsm.jgpshell.gp;

/**
 * APDU bytes, each named by its value.
 */
public class Apdu {
	public static final byte CLA0 = 0x00;
	public static final byte CLA80 = (byte) 0x80;
	public static final byte INS_MANAGE_SECURITY_ENVIRONMENT_22 = 0x22;
	public static final byte INS_PERFORM_SECURITY_OPERATION_2A = 0x2A;
	public static final byte INS_EXTERNAL_AUTHENTICATE_82 = (byte) 0x82;
	public static final byte INS_GET_CHALLENGE_84 = (byte) 0x84;
	public static final byte INS_INTERNAL_AUTHENTICATE_88 = (byte) 0x88;
	public static final byte INS_GET_DATA_CA = (byte) 0xCA;
	public static final byte P1_0 = 0x00;
	public static final byte P1_7F = 0x7F;
	public static final byte P180 = (byte) 0x80;
	public static final byte P1_C1 = (byte) 0xC1;
	public static final byte P2_0 = 0x00;
	public static final byte P2_21 = 0x21;
	public static final byte P2_84 = (byte) 0x84;
	public static final byte P2_A4 = (byte) 0xA4;
	public static final byte P2_B6 = (byte) 0xB6;
	public static final byte Le_0 = 0x00;
}
