/*
 * Part of the SJJ1310 HSM stand-in (see HsmStandIn): the RSA, SM2 and PIN commands.
 */
package standin.hsm;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;

import standin.hsm.HsmStandIn.HsmError;
import standin.hsm.HsmStandIn.Reader;

class Asymmetric {
	static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
	static final ECDomainParameters SM2_DOMAIN = new ECDomainParameters(SM2.getCurve(), SM2.getG(), SM2.getN(), SM2.getH());

	final HsmStandIn hsm;
	final Map<Integer, AsymmetricCipherKeyPair> rsa = new HashMap<Integer, AsymmetricCipherKeyPair>();
	final Map<Integer, AsymmetricCipherKeyPair> sm2 = new HashMap<Integer, AsymmetricCipherKeyPair>();

	Asymmetric(HsmStandIn hsm) {
		this.hsm = hsm;
	}

	AsymmetricCipherKeyPair newRsa(int bits, int e) {
		RSAKeyPairGenerator g = new RSAKeyPairGenerator();
		g.init(new RSAKeyGenerationParameters(BigInteger.valueOf(e), HsmStandIn.RANDOM, bits, 80));
		return g.generateKeyPair();
	}

	AsymmetricCipherKeyPair newSm2() {
		ECKeyPairGenerator g = new ECKeyPairGenerator();
		g.init(new ECKeyGenerationParameters(SM2_DOMAIN, HsmStandIn.RANDOM));
		return g.generateKeyPair();
	}

	byte[] dispatch(String code, Reader r) {
		throw new HsmError("15");
	}
}
