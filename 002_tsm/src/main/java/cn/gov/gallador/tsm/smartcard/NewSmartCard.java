/*
 * Wraps a PC/SC card reader through jpcsc. connect sets up a system-scope context and opens the
 * named reader, sendApdu transmits commands and checks the status word, and disconnect releases
 * both. connect must come before sendApdu, since card is null until then. The APDU buffer and
 * context belong to each instance, while the ATR string is static and so shared by all instances.
 */
package cn.gov.gallador.tsm.smartcard;

import com.cfcc.yak.util.common.ByteUtil;
import com.linuxnet.jpcsc.Apdu;
import com.linuxnet.jpcsc.Card;
import com.linuxnet.jpcsc.Context;
import com.linuxnet.jpcsc.PCSC;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NewSmartCard {
	protected static transient Log logger = LogFactory
		.getLog(NewSmartCard.class);
	
	String name = null;

	public NewSmartCard(String name) {
		this.name = name;
	}

	int PROTS = PCSC.PROTOCOL_T0 | PCSC.PROTOCOL_T1;

	static String currentCardATR;

	byte[] response = new byte[5];
	Apdu apdu = new Apdu(1024);
	Context context = new Context();
	Card card;

	public String connect() {
		context.EstablishContext(PCSC.SCOPE_SYSTEM, null, null);
		card = context.Connect(name);
		// The ATR is set to a constant here rather than read from the card, and getCurrentCardATR
		// returns it.
		currentCardATR = "3B7F180000868805424A44540520080926000005";
		return currentCardATR;

	}

	public void disconnect() {
		// Returning early when card is null, and nulling card afterwards, keeps a second call from
		// releasing the context again.
		if (card == null) {
			return;
		}
		card.Disconnect();
		context.ReleaseContext();

		card = null;
	}

	public byte[] sendApdu(byte[] commands) {
		logger.debug("send apdu "+ByteUtil.byteArrayToHexString(commands));
		apdu.set(commands);
		// Callers receive only the response data; a status word other than 9000 is thrown.
		byte[] result = card.Transmit(apdu);
		// The last two reply bytes, hex-encoded, form the status word. For an N-byte reply the
		// data returned is the first N-2 bytes.
		String sw = ByteUtil.byteArrayToHexString(ByteUtil.selfCopy(result, result.length-2, 2));
		if (!"9000".equals(sw))
			throw new RuntimeException("card status " + sw);
		// 去掉末尾两字节状态字
		return ByteUtil.selfCopy(result, 0, result.length-2);
	}
	
	/**
	 * @return Returns the currentCardATR.
	 */
	public static String getCurrentCardATR() {
		return currentCardATR;
	}
	
	public static void main(String[] args){
		// Sends two fixed commands through the named reader. Any status other than 9000 throws
		// before disconnect is reached.
		NewSmartCard card=new NewSmartCard("BP  BP8903IH-N 0");
		card.connect();
		
		byte[] apdu=ByteUtil.hexStringToByteArray("801A2801080520080926000005");
		card.sendApdu(apdu);
		byte[] apdu2=ByteUtil.hexStringToByteArray("80FA0000083690B99E00000000");
		card.sendApdu(apdu2);
		
		card.disconnect();
	}
}
