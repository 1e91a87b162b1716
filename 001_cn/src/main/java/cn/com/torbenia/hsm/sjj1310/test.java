/*
 * Interactive console driver that opens one connection to a hardware security module and exercises
 * its key, cipher, MAC, signature and PIN calls from a numbered menu. main builds the shared
 * THardLib handle jrapi and a fixed set of static TKey and TKeyPair objects, then loops, reading
 * an integer and dispatching to one static helper per menu item. Items 1 to 9 work on those shared
 * key objects, so whatever one item leaves in an object is what later items read; items 10 to 17
 * build their own local keys. Errors from the HSM calls are reported by printing a stack trace, a
 * return code or a status line, and control then comes back to the menu. Only a choice without a
 * case finalizes the handle and ends the program.
 */
package cn.com.torbenia.hsm.sjj1310;

import cn.com.torbenia.hsm.cipher.TCipher;
import cn.com.torbenia.hsm.cipher.TCipherPin;
import cn.com.torbenia.hsm.cipher.TKey;
import cn.com.torbenia.hsm.cipher.TKeyPair;
import cn.com.torbenia.hsm.crypto.RSA.TA_RSAPublicKey;
import cn.com.torbenia.hsm.crypto.SM2.TA_SM2PublicKey;
import cn.com.torbenia.hsm.crypto.params.taKeyParameter;
import cn.com.torbenia.hsm.exception.SJY42Exception;
import cn.com.torbenia.util.form;
import cn.com.torbenia.util.printBuf;

import java.util.Hashtable;
import java.util.Map;
import java.util.Scanner;

/**
 * All fields and methods are static: main is the entry point and every helper reads the same
 * static handle and key objects.
 */
public class test {
	/**
	 * Shared by every helper; assigned once in main and finalized only in the menu's default
	 * branch. A helper called before main assigns it would dereference null.
	 */
	static THardLib jrapi;  //声明密码机调用对象
	
	//声明对称密钥
	private static TKey des_key0;
	/**
	 * The DESede, SM1 and SM4 groups follow one pattern: keys 0 to 2 get distinct nonzero numbers
	 * in main and key 3 gets 0. genkey generates keys 0 to 2, while key 3 only appears as a
	 * derivation target in disperkey.
	 */
	private static TKey des_key1;
	private static TKey des_key2;
	private static TKey des_key3;
	private static TKey sm1_key0;
	private static TKey sm1_key1;
	private static TKey sm1_key2;
	private static TKey sm1_key3;
	private static TKey sm4_key0;
	private static TKey sm4_key1;
	private static TKey sm4_key2;
	private static TKey sm4_key3;
	
	//声明RSA密钥
	private static TKeyPair rsa1;
	/**
	 * Each pair bundles the public and private TKey objects below; the generation helpers pass the
	 * private key's number together with the whole pair.
	 */
	private static TKeyPair rsa2;
	private static TKey rsa_pri1;
	private static TKey rsa_pri2;
	private static TKey rsa_pub1;
	private static TKey rsa_pub2;
	
	//声明SM2密钥
	private static TKeyPair sm21;
	/**
	 * Same layout as the RSA pairs: sm21 uses number 21 for both halves and sm22 uses 0.
	 */
	private static TKeyPair sm22;
	private static TKey sm2_pri1;
	private static TKey sm2_pri2;
	private static TKey sm2_pub1;
	private static TKey sm2_pub2;
	
	
	/**
	 * With a command-line argument, that argument goes to TA_Initialize; otherwise the inline
	 * settings string goes to initHSMByContent. If initialization throws, main prints and returns
	 * before any key object is built or the menu is shown.
	 */
	public static void main(String[] argv){
		//初始化密码机连接
		try {
			// Semicolon-separated name=value settings, most of them in pairs suffixed 0 and 1,
			// plus a few unsuffixed entries.
			String str ="DEGUB=0; timeouts=30; port1=8018; sockettimeout1=5; port0=8018; sockettimeout0=5; "
    				+ "uid1=dfsaf; pwd1=<password1>; SDLJ1=true; socketliveexpire1=10; pwd0=<password0>; uid0=admin; SDLJ0=true; socketliveexpire0=10; "
    				+ "card1=3; card0=3; rcctime=0; host1=192.168.9.124; host0=192.168.9.124; ciphers=1; "
    				+ "head1=0; head0=0; name1=192.168.9.132; name0=HsmWan";
			// Only argv[0] is read; any further arguments are ignored, and argv[0] takes
			// precedence over the inline string.
			jrapi = argv.length > 0 ? THardLib.TA_Initialize(argv[0]) : THardLib.initHSMByContent(str);
			} catch (TaHsmException e) {
			e.printStackTrace();
			System.out.println("Initialize Failed.");
			return ;
		}
		
		// These objects are created once per run and reused by every menu choice, so values a call
		// leaves in them, such as the check values genkey prints, stay visible to later choices.
		des_key0 = new TKey("DESede", 10);
		des_key1 = new TKey("DESede", 11);
		des_key2 = new TKey("DESede", 12);
		// The fourth key of each algorithm uses 0 and is never passed to TA_GenerateKey; only
		// disperkey writes into it.
		des_key3 = new TKey("DESede", 0);
		sm1_key0 = new TKey("SM1", 20);
		sm1_key1 = new TKey("SM1", 21);
		sm1_key2 = new TKey("SM1", 22);
		sm1_key3 = new TKey("SM1", 0);
		sm4_key0 = new TKey("SM4", 30);
		sm4_key1 = new TKey("SM4", 31);
		sm4_key2 = new TKey("SM4", 32);
		sm4_key3 = new TKey("SM4", 0);	
		
		// Within each RSA pair both halves share one number: 11 for rsa1 and 0 for rsa2.
		rsa_pri1 = new TKey("RSA_Private",11);
		rsa_pub1 = new TKey("RSA_Public",11);
		rsa1 = new TKeyPair(rsa_pub1,rsa_pri1);
		rsa_pri2 = new TKey("RSA_Private",0);
		rsa_pub2 = new TKey("RSA_Public",0);
		rsa2 = new TKeyPair(rsa_pub2,rsa_pri2);

		// sm21 uses number 21 for both halves; sm22 below uses 0.
		sm2_pri1 = new TKey("ECC_Private",21);
		sm2_pub1 = new TKey("ECC_Public",21);
		sm21 = new TKeyPair(sm2_pub1,sm2_pri1);

		sm2_pri2 = new TKey("ECC_Private",0);
		sm2_pub2 = new TKey("ECC_Public",0);
		sm22 = new TKeyPair(sm2_pub2,sm2_pri2);

		Scanner sc = new Scanner(System.in);
		while(true){
			System.out.println();
			System.out.println("************************************************");
			System.out.println("\t\t1. Test to Generate Key.");
			System.out.println("\t\t2. Export Key.");
			System.out.println("\t\t3. Encrypt & Decrypt & GenerateMac.");
			System.out.println("\t\t4. Disper Key.");
			System.out.println("\t\t5. Generate Key Pair RSA.");
			System.out.println("\t\t6. Sign Message & Verify (RSA).");
			System.out.println("\t\t7. Generate Key Pair SM2.");
			System.out.println("\t\t8.Sign Message & Verify (SM2).");
			System.out.println("\t\t9.Encrypt Message & Decrypt (SM2).");
			System.out.println("\t\t10.Translate PIN Cipher.");
			System.out.println("\t\t11.External Auth.");
			System.out.println("\t\t12.Export KMC.");
			System.out.println("\t\t13.kmc Generate MAC.");
			System.out.println("\t\t14.kmc Encrypt.");
			System.out.println("\t\t15.export symmkey by rsa.");
			System.out.println("\t\t16.export symmkey by SM2.");
			System.out.println("\t\t17.Special function for card issuance according to GP specification.                     "); 
			System.out.println("************************************************");
			System.out.println("\t\t0. Exit");
			System.out.println("************************************************");
			System.out.println("\t\tSelect Item ToDo:");  
			// Non-numeric input makes nextInt throw InputMismatchException, which nothing in main
			// catches.
			int item  = sc.nextInt();
			System.out.println("************************************************");
			// Each case prints a label and calls one helper; the helpers print their own errors
			// and return, after which the loop shows the menu again.
			switch(item){			
			case 1: 
				System.out.println("Going to Generate RootKey...");
				genkey();
				break;
			case 2: 
				System.out.println("Going to Export Key...");
				exportkey();
				break;
			case 3: 
				System.out.println("Going to Encrypt & Decrypt & GenerateMac...");
				enc_dec();
				break;
			case 4: 
				System.out.println("Going to Disper Key...");
				disperkey();
				break;
			case 5: 
				System.out.println("Going to Generate RSA Key Pair...");
				genkeypair_RSA();
				break;
			case 6: 
				System.out.println("Going to Sign Message & Verify for RSA...");
				signANDverify_RSA();
				break;
			case 7: 
				System.out.println("Going to Generate SM2 Key Pair...");
				genkeypair_SM2();
				break;
			case 8: 
				System.out.println("Going to Sign Message & Verify for SM2...");
				signANDverify_SM2();
				break;
			case 9: 
				System.out.println("Going to Encrypt & Decrypt for SM2...");
				encANDdec_SM2();
				break;
			case 10:
				System.out.println("Going to Translate PIN Cipher...");
				translatePin();
				break;
			case 11:
				System.out.println("Going to do External Auth.");
				exteranlAuth();
				break;
			case 12:
				System.out.println("Going to Export KMC.");
				exprotKMC();
				break;
			case 13:
				System.out.println("Going to Generate KMC MAC.");
				macKMC();
				break;
			case 14:
				System.out.println("Going to KMC encrypt.");
				encryptKMC();
				break;
			case 15:
				System.out.println("Going to export symmkey by RSA.");
				exportKeyByRSA();
				break;
			case 16:
				System.out.println("Going to export symmkey by SM2.");
				exportKeyBySM2();
				break;			
			case 17:
				System.out.println("Going to Special function for card issuance according to GP specification.");
				GPFunction();
				break;				
			// The menu lists 0 as Exit, but any number without a case lands here too, for example
			// 18 or -1. TA_Finalize is called on the shared handle before main returns.
			default:
				System.out.println("Exiting...");
				jrapi.TA_Finalize();
				return;
			}
		}
	}
	
	/**
	 * Runs seven card-issuance calls, G1 to G7, in order with fixed hex inputs and checks the
	 * status entry of each returned map. A step counts as failed when status is missing or does
	 * not begin with 00:, and then only the call name and current thread are printed; later steps
	 * still run. The method passes nothing from one step's result into the next, and it catches no
	 * exceptions.
	 */
	public static void GPFunction(){
		Map<String, String> r = null;
		myt.cahsm.BaseSJJ1310.SJJ1310LKKey bhmy = null;
		myt.cahsm.BaseSJJ1310.SJJ1310LKKey[] bdcmy = null;
		// Three-slot array filled before the G2 call, which receives it as its last argument.
		bdcmy =new myt.cahsm.BaseSJJ1310.SJJ1310LKKey[3];

		r = jrapi.CSKmcDcFXSKmc3Kpmy_G1(0,-1,"X","FB1EBAD4D27986591CDD805C09C6E5AC",-1,"X","FB1EBAD4D27986591CDD805C09C6E5AC","010203040506",1);
		// The null test comes first so a map without a status entry short-circuits before
		// startsWith could dereference null. Any status starting with 00: passes silently; any
		// other value, or none, prints the marker line.
		if (r.get("status")==null || !r.get("status").startsWith("00:"))
		{
			System.out.println("----CSKmcDcFXSKmc3Kpmy_G1-----" + Thread.currentThread().toString());
		};
		
		
		// bhmy is rebuilt from the same three arguments before each of G2 to G7, so every call
		// gets a fresh object.
		bhmy = new myt.cahsm.BaseSJJ1310.SJJ1310LKKey("X", "011", "FB1EBAD4D27986591CDD805C09C6E5AC");
		// The second and third entries are built from identical arguments; the first differs from
		// them in its first and third arguments.
		bdcmy[0] = new myt.cahsm.BaseSJJ1310.SJJ1310LKKey("X", "109", "84BE3F9DF32844D77B60C89583EBC6B2");
		bdcmy[1] = new myt.cahsm.BaseSJJ1310.SJJ1310LKKey("R", "109", "8DBD3678578715FF669C473B64EDDA3E");
		bdcmy[2] = new myt.cahsm.BaseSJJ1310.SJJ1310LKKey("R", "109", "8DBD3678578715FF669C473B64EDDA3E");  
		// Passes bhmy, the shared 010203040506 input and the three-entry bdcmy array along with
		// the fixed integers and hex string.
		r = jrapi.KdekDcDthhmy_G2(0,bhmy,"010203040506",1,2,1,"1234567890123456EDCBA9876FEDCBA9",bdcmy);
		if (r.get("status")==null || !r.get("status").startsWith("00:"))
		{
			System.out.println("----KdekDcDthhmy_G2-----" + Thread.currentThread().toString());
		};

		bhmy = new myt.cahsm.BaseSJJ1310.SJJ1310LKKey("X","011", "FB1EBAD4D27986591CDD805C09C6E5AC");
		// G3 and G4 take identical argument lists; only the called operation differs.
		r = jrapi.KdekJmmgsj_G3(0,bhmy,"010203040506",1,"010203040506",1);
		if (r.get("status")==null || !r.get("status").startsWith("00:"))
		{
			System.out.println("----KdekJmmgsj_G3-----" + Thread.currentThread().toString());
		};
		
		
		bhmy = new myt.cahsm.BaseSJJ1310.SJJ1310LKKey("X","011", "FB1EBAD4D27986591CDD805C09C6E5AC");
		r = jrapi.SencJm_G4(0,bhmy,"010203040506",1,"010203040506",1);
		 // From G4 on, the raw status is printed before the prefix check; println shows null when
		 // the entry is absent.
		 System.out.println(r.get("status"));
			if (r.get("status")==null || !r.get("status").startsWith("00:"))
			{
				System.out.println("----SencJm_G4-----" + Thread.currentThread().toString());
			};

		bhmy = new myt.cahsm.BaseSJJ1310.SJJ1310LKKey("X","011", "FB1EBAD4D27986591CDD805C09C6E5AC");
		// G5 and G6 pass 3 as their first argument where G1 to G4 pass 0; G6 takes exactly the G5
		// arguments plus one extra trailing hex value.
		r = jrapi.SencJsCMAC_G5(3,bhmy,"010203040506",1,"010203040506",1,1,"1234567812345678");
		 System.out.println(r.get("status"));
			if (r.get("status")==null || !r.get("status").startsWith("00:"))
			{
				System.out.println("----SencJsCMAC_G5-----" + Thread.currentThread().toString());
			};
			
			
		bhmy = new myt.cahsm.BaseSJJ1310.SJJ1310LKKey("X","011", "FB1EBAD4D27986591CDD805C09C6E5AC");
		 r = jrapi.SrmacJsRMAC_G6(3,bhmy,"010203040506",1,"010203040506",1,1,"1234567812345678","28B21F67F75D1908");
		 System.out.println(r.get("status"));
			if (r.get("status")==null || !r.get("status").startsWith("00:"))
			{
				System.out.println("----SrmacJsRMAC_G6-----" + Thread.currentThread().toString());
			};
			
			
		 bhmy = new myt.cahsm.BaseSJJ1310.SJJ1310LKKey("X","011", "FB1EBAD4D27986591CDD805C09C6E5AC");
		 // G7 takes no leading integer and receives bhmy first, followed by four hex strings.
		 r = jrapi.Wbrz_G7(bhmy,"010203040506","0102030405060708","00010A0B0C0D0E0F","58031BFBC8D51290");
		 System.out.println(r.get("status"));
			if (r.get("status")==null || !r.get("status").startsWith("00:"))
			{
				System.out.println("----Wbrz_G7-----" + Thread.currentThread().toString());
			};
		 
			

	}

	
	/**
	 * Round-trips a symmetric key through an SM2 public key: asks TA_GetSM2PublicKey for key
	 * number 20, computes a MAC over its bytes with a fixed value, exports key 600 under it, and
	 * imports the resulting cipher back as key 601. The MAC step gates the export: a nonzero
	 * return prints the code and leaves before anything else runs. Exceptions from the fetch,
	 * export and import are printed and the method carries on with whatever the objects and map
	 * hold at that point.
	 */
	public static void exportKeyBySM2(){
		TKey srcKey = new TKey("011", 600); 
		TKey dstKey = new TKey("011", 601);
		Map<String, String> keyCipher = new Hashtable<String, String>();
		
		TKey sm2Key2 = new TKey(null, 20);
		try {
			// If this throws, sm2Key2 keeps whatever key bytes it had, and the copy below still
			// proceeds.
			jrapi.TA_GetSM2PublicKey(sm2Key2);
		} catch (TaHsmException e1) {
			e1.printStackTrace();
		}
		// sm2Key3 has type ECC_Public and no number, and carries only the key bytes copied from
		// sm2Key2, so the export below receives the public key as bytes rather than by number.
		TKey sm2Key3 = new TKey("ECC_Public", null);
		sm2Key3.setKey(sm2Key2.getKey());
		
		keyCipher.clear();
		try {
			Map<String, String> mac = new Hashtable<String, String>();
			// The mac map receives the result under the entry mac, which the export call reads
			// next.
			int rv = jrapi.TA_GenerateSM2PublicKeyMAC(sm2Key3.getKey(), "12345678", mac);
			if (rv!=0){
				System.out.println("TA_GenerateSM2PublicKeyMAC, return "+rv);
				return;
			}			
			
			// The MAC and the same 12345678 value used to produce it are handed to the export so
			// both come from one computation.
			rv = jrapi.TA_ExportKeyBySM2Key(srcKey, 0, "1234567887654321", sm2Key3, "12345678", mac.get("mac"), keyCipher);
		} catch (TaHsmException e) {
			e.printStackTrace();
		}
		// Prints null if the export threw before filling keyCipher, since Hashtable.get returns
		// null for an absent entry.
		System.out.println(keyCipher.get("keyCipher"));
		
		try {
			// Import is given sm2Key2, the numbered object, while export was given sm2Key3, the
			// unnumbered copy; keyCipher carries the export output into the import, and dstKey
			// receives the result.
			jrapi.TA_ImportKeyBySM2Key(keyCipher, 'R', sm2Key2, null, dstKey);
		} catch (TaHsmException e) {
			e.printStackTrace();
		}
		// new String decodes the returned bytes with the platform default charset; a null from
		// getKey would make this line throw NullPointerException.
		System.out.println(new String(dstKey.getKey()));
		System.out.println(new String(dstKey.getKeyCV()));
	}
	
	/**
	 * Runs two export passes with one source key, type 011 and number 80. The first names RSA key
	 * 11 by number with no MAC, then imports the cipher back as key 500. The second copies the
	 * bytes of RSA public key 11 into an unnumbered TKey and exports under that copy,
	 * authenticated by a MAC computed over those bytes. No return code is checked, so each step
	 * runs on whatever the previous step left.
	 */
	public static void exportKeyByRSA(){
		// Both keys start untyped with number 0 and get their type and number through the setters
		// below.
		TKey srcKey = new TKey(null, 0);
		TKey dstKey = new TKey(null, 0);
		
		TKey rsaKey = new TKey(null, 11);
		Map<String, String> keyCipher = new Hashtable<String, String>();
		
		srcKey.setKeyType("011");
		srcKey.setKeyID(80);
				
		try {
			// The two nulls sit where the second export call later passes 12345678 and the
			// computed mac, so this pass runs without a MAC.
			jrapi.TA_ExcportKeyByRSAKey(srcKey, 0, "1234567887654321", rsaKey, null, null, keyCipher);
		} catch (TaHsmException e) {
			e.printStackTrace();
		}
		System.out.println(keyCipher.get("keyCipher"));
		
		dstKey.setKeyType("011");
		dstKey.setKeyID(500);
		try {
			// Import reads the cipher from the map the export just filled and writes into dstKey,
			// number 500, using the same RSA key object as the export.
			jrapi.TA_ImportKeyByRSAKey(keyCipher, 'X', rsaKey, null, dstKey);
		} catch (TaHsmException e) {
			e.printStackTrace();
		}
		System.out.println(new String(dstKey.getKey()));
		System.out.println(new String(dstKey.getKeyCV()));
		
		// rsaKey2 names number 11 again, the same RSA key the first pass used, so the second pass
		// exports under the same public key but supplied as bytes.
		TKey rsaKey2 = new TKey(null, 11);
		try {
			jrapi.TA_GetRSAPublicKey(rsaKey2);
		} catch (TaHsmException e1) {
			e1.printStackTrace();
		}
		TKey rsaKey3 = new TKey("RSA_Public", null);
		rsaKey3.setKey(rsaKey2.getKey());
		
		// Cleared so the final print shows null rather than the first pass's cipher if the second
		// export throws.
		keyCipher.clear();
		try {
			Map<String, String> mac = new Hashtable<String, String>();
			// The MAC return code is not checked here; mac.get("mac") yields null if the call
			// stored nothing.
			jrapi.TA_GenerateRsaPublicKeyMAC(rsaKey3.getKey(), "12345678", mac);
			jrapi.TA_ExcportKeyByRSAKey(srcKey, 0, "1234567887654321", rsaKey3, "12345678", mac.get("mac"), keyCipher);
		} catch (TaHsmException e) {
			e.printStackTrace();
		}
		System.out.println(keyCipher.get("keyCipher"));
	}
	
	/**
	 * Computes four MACs with KMC key 71 over one fixed 21-byte message, using the same derivation
	 * string, counter and initial value each time. The first two calls use the overload with a
	 * leading 3 and the last two the overload without it; within each pair only the argument just
	 * before ICV switches from 0 to 1.
	 */
	public static void macKMC(){
		int rv = 0;
		TKey kmc = new TKey("011", 71);
		String dsp = "112233445566778899AABBCCDDEEFF00";
		String count = "00A8";
		byte[] plaintext = form.hexStringToByteArray("84F0400F18D1560001010001611000000000000201");
		TCipher pucData = new TCipher(plaintext,null);			
		
		try {
			String ICV = "344B65C3ACE11D22";
			// The result is read from the cipher-text slot of pucData, so each call's MAC replaces
			// nothing in the plaintext slot.
			rv = jrapi.TA_KmcGenerateMAC(3, kmc, 0, dsp, 5, count, "0101", 1, 0, ICV, pucData);
			// new String shows the returned MAC bytes as characters in the default charset, not as
			// a hex conversion.
			System.out.println("kmc MAC return "+rv+" MAC=" + new String(pucData.getCipherText()));
		
			// A new TCipher is built before each call so each starts from the plain message alone,
			// without the previous call's MAC still in the object.
			pucData = new TCipher(plaintext,null);
			rv = jrapi.TA_KmcGenerateMAC(3, kmc, 0, dsp, 5, count, "0101", 1, 1, ICV, pucData);
			System.out.println("kmc MAC return "+rv+" MAC=" + new String(pucData.getCipherText()));
			
			pucData = new TCipher(plaintext,null);
			// Same arguments as the first call minus the leading 3, so the two overloads can be
			// compared on identical input.
			rv = jrapi.TA_KmcGenerateMAC(kmc, 0, dsp, 5, count, "0101", 1, 0, ICV, pucData);
			System.out.println("kmc MAC return "+rv+" MAC=" + new String(pucData.getCipherText()));
		
			pucData = new TCipher(plaintext,null);
			rv = jrapi.TA_KmcGenerateMAC(kmc, 0, dsp, 5, count, "0101", 1, 1, ICV, pucData);
			System.out.println("kmc MAC return "+rv+" MAC=" + new String(pucData.getCipherText()));
		
		} catch (TaHsmException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Encrypts a fixed 16-byte message with KMC key 71 and decrypts it back, once with leading
	 * argument 0 and once with 1, printing the cipher text and recovered plaintext as buffers.
	 * Between encrypt and decrypt the plaintext slot is set to null, so the plaintext printed
	 * afterwards was put there by TA_KmcDecryptData.
	 */
	public static void encryptKMC(){
		int rv = 0;
		TKey kmc = new TKey("011", 71);
		new TKey("309", 72);
		String dsp = "112233445566778899AABBCCDDEEFF00";
		String count = "00A8";
		byte[] plaintext = form.hexStringToByteArray("D1560001010001611000000000000201");
		TCipher pucData = new TCipher(plaintext,null);			
		
		try {
			rv = jrapi.TA_KmcEncryptData(0,kmc, 0, dsp, 5, count, "0182", 1, pucData);
			printBuf.PrintBuf(1, pucData.getCipherText(), rv+" Cipher");
			pucData.setPlainText(null);
			// Prints what the getter returns right after clearing, before the decrypt call refills
			// the slot.
			System.out.println("new pucData->PlainText="+pucData.getPlainText());
			rv = jrapi.TA_KmcDecryptData(0,kmc, 0, dsp, 5, count, "0182", 1, pucData);
			printBuf.PrintBuf(1, pucData.getPlainText(), "PlainText hsm return "+rv);
			
			// Fresh TCipher for the second round trip, so the first round's cipher text is not
			// carried over.
			pucData = new TCipher(plaintext,null);	
			rv = jrapi.TA_KmcEncryptData(1,kmc, 0, dsp, 5, count, "0182", 1, pucData);
			printBuf.PrintBuf(1, pucData.getCipherText(), rv+" Cipher");
			pucData.setPlainText(null);
			System.out.println("new pucData->PlainText="+pucData.getPlainText());
			rv = jrapi.TA_KmcDecryptData(1,kmc, 0, dsp, 5, count, "0182", 1, pucData);
			printBuf.PrintBuf(1, pucData.getPlainText(), "PlainText hsm return "+rv);
			
		} catch (TaHsmException e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Exports KMC key 80 under key 70 three ways and prints each cipher and check value. The first
	 * uses TA_ExportKMC with the counter and 0101 passed separately; the other two use
	 * TA_ExportKey with those values joined into one zero-padded string. The second and third
	 * exports differ in three integer arguments, 0/5/0 versus 1/1/1, and in padding length.
	 */
	public static void exprotKMC(){
		int rv = 0;
		TKey srcKmc = new TKey("011", 80);
		TKey dstKmc = new TKey("011", 70);
		String srcDsp = "11111111111111111111111111111111";
		String dstDsp = "11111111111111111111111111111111";
		String count = "1111";
		
		Map<String, String> cipherKey = new Hashtable<String, String>();
		try {
			// Source and destination use the same 32-digit derivation string and counter 1111.
			rv = jrapi.TA_ExportKMC(0, srcKmc, srcDsp, 5, count, "0101", dstKmc, dstDsp, cipherKey);
			System.out.println("export1 kmc return "+rv+" cipherKey="+cipherKey.get("keyCipher")+", keyCV="+cipherKey.get("keyCV"));
			
			// Cleared between exports so a later call that fills nothing shows null instead of the
			// earlier result.
			cipherKey.clear();
			// The joined value is 0101 plus 1111 plus 24 zeros, 32 characters in all.
			rv = jrapi.TA_ExportKey(1, srcKmc, 0, srcDsp, 5, "0101"+count+"000000000000000000000000", dstKmc, 0, dstDsp, null, cipherKey);
			System.out.println("export2 kmc return "+rv+" cipherKey="+cipherKey.get("keyCipher")+", keyCV="+cipherKey.get("keyCV"));
		
			cipherKey.clear();
			// Here the joined value has only 8 zeros, giving 16 characters, matching the smaller
			// integer arguments of this call.
			rv = jrapi.TA_ExportKey(1, srcKmc, 1, srcDsp, 1, "0101"+count+"00000000", dstKmc, 1, dstDsp, null, cipherKey);
			System.out.println("export3 kmc return "+rv+" cipherKey="+cipherKey.get("keyCipher")+", keyCV="+cipherKey.get("keyCV"));
			
		} catch (TaHsmException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Derives two keys from key 70 with one 8-byte dispersion value, one into number 80 and one
	 * into number 0, printing each key and check value, then runs external authentication four
	 * times. Each pair of calls passes derived key dstKey2 with null in the dispersion position
	 * and source key srcKey with sDis, keeping the other inputs equal. The second pair repeats the
	 * first through the overload without the processor string.
	 */
	public static void exteranlAuth(){
		int rv = 0;
		int keyIndex = 70;
		TKey srcKey = new TKey("011", keyIndex);
		// Number 80 here is also the source number that exprotKMC and exportKeyByRSA use.
		TKey dstKey1 = new TKey("011", 80);
		TKey dstKey2 = new TKey("011", 0);
		
		String sDis = "2222222222222222";
		// The derivation calls receive sDis converted by form.hexStringToByteArray, 16 hex digits
		// to 8 bytes, while TA_ExternalAuth receives sDis itself as a string.
		byte[] dispersion = form.hexStringToByteArray(sDis);
		try {
			rv = jrapi.TA_DisperKey(srcKey, dstKey1, 'X', "011", dispersion);
			System.out.println("disper dstkey1 return "+rv);
			System.out.println("dstKey1="+new String(dstKey1.getKey()));		
			System.out.println("dstKey1 CV="+new String(dstKey1.getKeyCV()));
			
			// Same source, scheme, type and dispersion as dstKey1; only the destination number
			// differs.
			rv = jrapi.TA_DisperKey(srcKey, dstKey2, 'X', "011", dispersion);
			System.out.println("disper dstkey2 return "+rv);
			System.out.println("dstKey2="+new String(dstKey2.getKey()));		
			System.out.println("dstKey2 CV="+new String(dstKey2.getKeyCV()));
		} catch (TaHsmException e) {
			e.printStackTrace();
		}
		
		String processor = "01821122000000000000000000000000";
		// One result map per key; the second pair of calls reuses them without clearing.
		Map<String, String> hostAuthCipher1 = new Hashtable<String, String>();
		Map<String, String> hostAuthCipher2 = new Hashtable<String, String>();
		
		try {
			rv = jrapi.TA_ExternalAuth(dstKey2, null, 5, processor, "1122334455667788", "1122", "112233445566", "EDA2CA3ADCFD0E7B", hostAuthCipher1);
			System.out.println("auth1 return "+rv+", hostAuthCipher1 = "+hostAuthCipher1.get("hostCipher"));
			rv = jrapi.TA_ExternalAuth(srcKey, sDis, 5, processor, "1122334455667788", "1122", "112233445566", "EDA2CA3ADCFD0E7B", hostAuthCipher2);
			System.out.println("auth2 return "+rv+", hostAuthCipher2 = "+hostAuthCipher2.get("hostCipher"));
			
			// Overload without the processor string; all remaining arguments match the first pair.
			rv = jrapi.TA_ExternalAuth(dstKey2, null, 5, "1122334455667788", "1122", "112233445566", "EDA2CA3ADCFD0E7B", hostAuthCipher1);
			System.out.println("auth1 return "+rv+", hostAuthCipher1 = "+hostAuthCipher1.get("hostCipher"));
			rv = jrapi.TA_ExternalAuth(srcKey, sDis, 5, "1122334455667788", "1122", "112233445566", "EDA2CA3ADCFD0E7B", hostAuthCipher2);
			System.out.println("auth2 return "+rv+", hostAuthCipher2 = "+hostAuthCipher2.get("hostCipher"));
		} catch (TaHsmException e) {
			e.printStackTrace();
		}
	} 
	
	
	/**
	 * Generates nine symmetric keys, three per algorithm, each in its own try block so one failure
	 * does not skip the rest. Keys 0 and 2 of each algorithm get 109 and key 1 gets 00A, the same
	 * strings that disperkey and enc_dec later pass with these objects. The character argument is
	 * X for DESede, P for SM1 and R for SM4. On success the check value held in the key object is
	 * printed; a nonzero return prints the code instead.
	 */
	public static void genkey(){
		try {
			// The key's own number goes in first and the object itself last, so the generated key
			// is stored under that number and its check value read back from the same object.
			int rv = jrapi.TA_GenerateKey(des_key0.getKeyID(), 'X', "109", des_key0);
			if(rv!=0){
				System.out.println("TA_GenerateKey return error, "+rv);
			}else{
				System.out.println("Check Value for des_key0:"+new String(des_key0.getKeyCV()));
			}
		} catch (TaHsmException e) {
			e.printStackTrace();
		}
		
		try {
			int rv = jrapi.TA_GenerateKey(des_key1.getKeyID(), 'X', "00A", des_key1);
			if(rv!=0){
				System.out.println("TA_GenerateKey return error, "+rv);
			}else{
				System.out.println("Check Value for des_key1:"+new String(des_key1.getKeyCV()));
			}
		} catch (TaHsmException e) {
			e.printStackTrace();
		}
		
		try {
			int rv = jrapi.TA_GenerateKey(des_key2.getKeyID(), 'X', "109", des_key2);
			if(rv!=0){
				System.out.println("TA_GenerateKey return error, "+rv);
			}else{
				System.out.println("Check Value for des_key2:"+new String(des_key2.getKeyCV()));
			}
		} catch (TaHsmException e) {
			e.printStackTrace();
		}

		try {
			int rv = jrapi.TA_GenerateKey(sm1_key0.getKeyID(), 'P', "109", sm1_key0);
			if(rv!=0){
				System.out.println("TA_GenerateKey return error, "+rv);
			}else{
				System.out.println("Check Value for sm1_key0:"+new String(sm1_key0.getKeyCV()));
			}
		} catch (TaHsmException e) {
			e.printStackTrace();
		}
		
		try {
			int rv = jrapi.TA_GenerateKey(sm1_key1.getKeyID(), 'P', "00A", sm1_key1);
			if(rv!=0){
				System.out.println("TA_GenerateKey return error, "+rv);
			}else{
				System.out.println("Check Value for sm1_key1:"+new String(sm1_key1.getKeyCV()));
			}
		} catch (TaHsmException e) {
			e.printStackTrace();
		}
		
		try {
			int rv = jrapi.TA_GenerateKey(sm1_key2.getKeyID(), 'P', "109", sm1_key2);
			if(rv!=0){
				System.out.println("TA_GenerateKey return error, "+rv);
			}else{
				System.out.println("Check Value for sm1_key2:"+new String(sm1_key2.getKeyCV()));
			}
		} catch (TaHsmException e) {
			e.printStackTrace();
		}

		try {
			int rv = jrapi.TA_GenerateKey(sm4_key0.getKeyID(), 'R', "109", sm4_key0);
			if(rv!=0){
				System.out.println("TA_GenerateKey return error, "+rv);
			}else{
				System.out.println("Check Value for sm4_key0:"+new String(sm4_key0.getKeyCV()));
			}
		} catch (TaHsmException e) {
			e.printStackTrace();
		}
		
		try {
			int rv = jrapi.TA_GenerateKey(sm4_key1.getKeyID(), 'R', "00A", sm4_key1);
			if(rv!=0){
				System.out.println("TA_GenerateKey return error, "+rv);
			}else{
				System.out.println("Check Value for sm4_key1:"+new String(sm4_key1.getKeyCV()));
			}
		} catch (TaHsmException e) {
			e.printStackTrace();
		}
		
		try {
			int rv = jrapi.TA_GenerateKey(sm4_key2.getKeyID(), 'R', "109", sm4_key2);
			if(rv!=0){
				System.out.println("TA_GenerateKey return error, "+rv);
			}else{
				System.out.println("Check Value for sm4_key2:"+new String(sm4_key2.getKeyCV()));
			}
		} catch (TaHsmException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Exports key 1 of each algorithm under key 0 of the same algorithm, each in its own try
	 * block, with a fresh taKeyParameter of identical contents each time. The DESede export passes
	 * 8-byte ASCII values alongside each key, SM1 and SM4 pass 16-byte ones, and each return code
	 * is printed.
	 */
	public static void exportkey(){
		try {
			taKeyParameter keyMessage = new taKeyParameter("01234".getBytes(),"11111111".getBytes(),"000000".getBytes());
			int rv = jrapi.TA_ExportCipherKeyByTK(des_key0, "109", "87654321".getBytes(), des_key1, "00A", "87654321".getBytes(), keyMessage);
			System.out.println("TA_ExportCipherKeyByTK des_key1 return error, "+rv);
		} catch (TaHsmException e) {
			e.printStackTrace();
		}
		
		try {
			taKeyParameter keyMessage = new taKeyParameter("01234".getBytes(),"11111111".getBytes(),"000000".getBytes());
			int rv = jrapi.TA_ExportCipherKeyByTK(sm1_key0, "109", "8765432187654321".getBytes(), sm1_key1, "00A", "8765432187654321".getBytes(), keyMessage);
			System.out.println("TA_ExportCipherKeyByTK sm1_key1 return error, "+rv);		
		} catch (TaHsmException e) {
			e.printStackTrace();
		}
		
		try {
			taKeyParameter keyMessage = new taKeyParameter("01234".getBytes(),"11111111".getBytes(),"000000".getBytes());
			int rv = jrapi.TA_ExportCipherKeyByTK(sm4_key0, "109", "8765432187654321".getBytes(), sm4_key1, "00A", "8765432187654321".getBytes(), keyMessage);
			System.out.println("TA_ExportCipherKeyByTK sm4_key1 return error, "+rv);
		} catch (TaHsmException e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Derives keys 1, 2 and 3 of each algorithm from key 0 with fixed dispersion bytes, each in
	 * its own try block, printing the check value on success. The dispersion is the ASCII bytes of
	 * the literal, not a hex conversion: 1234567812345678 gives 16 bytes and 12345678 gives 8. The
	 * DESede targets vary the character (X or U) and the input length; every SM1 and SM4 target
	 * uses P with the 16-byte input, even though genkey used R for SM4.
	 */
	public static void disperkey(){
		try {
			int rv = jrapi.TA_DisperKey(des_key0, des_key1, 'X', "00A", "1234567812345678".getBytes());
			if(rv!=0){
				System.out.println("TA_DisperKey return error, "+rv);
			}else{
				System.out.println("Check Value for des_key1:"+new String(des_key1.getKeyCV()));
			}
		} catch (TaHsmException e) {
			e.printStackTrace();
		}

		try {
			int rv = jrapi.TA_DisperKey(des_key0, des_key2, 'U', "109", "12345678".getBytes());
			if(rv!=0){
				System.out.println("TA_DisperKey return error, "+rv);
			}else{
				System.out.println("Check Value for des_key2:"+new String(des_key2.getKeyCV()));
			}
		} catch (TaHsmException e) {
			e.printStackTrace();
		}
		
		try {
			int rv = jrapi.TA_DisperKey(des_key0, des_key3, 'X', "00A", "12345678".getBytes());
			if(rv!=0){
				System.out.println("TA_DisperKey return error, "+rv);
			}else{
				System.out.println("Check Value for des_key3:"+new String(des_key3.getKeyCV()));
			}
		} catch (TaHsmException e) {
			e.printStackTrace();
		}

		try {
			int rv = jrapi.TA_DisperKey(sm1_key0, sm1_key1, 'P', "00A", "1234567890ABCDEF".getBytes());
			if(rv!=0){
				System.out.println("TA_DisperKey return error, "+rv);
			}else{
				System.out.println("Check Value for sm1_key1:"+new String(sm1_key1.getKeyCV()));
			}
		} catch (TaHsmException e) {
			e.printStackTrace();
		}

		try {
			int rv = jrapi.TA_DisperKey(sm1_key0, sm1_key2, 'P', "109", "1234567890ABCDEF".getBytes());
			if(rv!=0){
				System.out.println("TA_DisperKey return error, "+rv);
			}else{
				System.out.println("Check Value for sm1_key2:"+new String(sm1_key2.getKeyCV()));
			}
		} catch (TaHsmException e) {
			e.printStackTrace();
		}
		
		try {
			int rv = jrapi.TA_DisperKey(sm1_key0, sm1_key3, 'P', "00A", "1234567890ABCDEF".getBytes());
			if(rv!=0){
				System.out.println("TA_DisperKey return error, "+rv);
			}else{
				System.out.println("Check Value for sm1_key3:"+new String(sm1_key3.getKeyCV()));
			}
		} catch (TaHsmException e) {
			e.printStackTrace();
		}

		try {
			int rv = jrapi.TA_DisperKey(sm4_key0, sm4_key1, 'P', "00A", "1234567890ABCDEF".getBytes());
			if(rv!=0){
				System.out.println("TA_DisperKey return error, "+rv);
			}else{
				System.out.println("Check Value for sm4_key1:"+new String(sm4_key1.getKeyCV()));
			}
		} catch (TaHsmException e) {
			e.printStackTrace();
		}

		try {
			int rv = jrapi.TA_DisperKey(sm4_key0, sm4_key2, 'P', "109", "1234567890ABCDEF".getBytes());
			if(rv!=0){
				System.out.println("TA_DisperKey return error, "+rv);
			}else{
				System.out.println("Check Value for sm4_key2:"+new String(sm4_key2.getKeyCV()));
			}
		} catch (TaHsmException e) {
			e.printStackTrace();
		}
				
		try {
			int rv = jrapi.TA_DisperKey(sm4_key0, sm4_key3, 'P', "00A", "1234567890ABCDEF".getBytes());
			if(rv!=0){
				System.out.println("TA_DisperKey return error, "+rv);
			}else{
				System.out.println("Check Value for sm4_key3:"+new String(sm4_key3.getKeyCV()));
			}
		} catch (TaHsmException e) {
			e.printStackTrace();
		}
	}

	/**
	 * For each algorithm, encrypts a 32-byte ASCII message with key 1 under 00A, decrypts it in
	 * the same TCipher, then computes a MAC with key 2 under 109. The plaintext slot is nulled
	 * before decrypting so the printed plaintext comes from TA_DecryptData, and the cipher-text
	 * slot is nulled before the MAC so the value read back is the MAC, computed on the object that
	 * still holds the decrypted plaintext. An exception skips only the remaining steps for that
	 * algorithm.
	 */
	public static void enc_dec(){
		byte[] message = "1234567890ABCDEF1234567890ABCDEF".getBytes();
		printBuf.PrintBuf(1, message, "message");
		
		try {
			TCipher pucData = new TCipher(message,null);
			int rv = jrapi.TA_EncryptData(des_key1, "00A", null, null, pucData);
			System.out.println("TA_EncryptData return "+rv+" Cipher: "+new String(pucData.getCipherText()));

			pucData.setPlainText(null);
			rv = jrapi.TA_DecryptData(des_key1,"00A", null, null, pucData);
			System.out.println("TA_DecryptData return "+rv+" Plain: "+new String(pucData.getPlainText()));
			
			pucData.setCipherText(null);		
			rv = jrapi.TA_GenerateMac(des_key2, "109", null, null, pucData);
			System.out.println("TA_DecryptData return "+rv+" MAC: "+new String(pucData.getCipherText()));	
		} catch (TaHsmException e) {
			e.printStackTrace();
		}

		try {
			TCipher pucData = new TCipher(message,null);
			int rv = jrapi.TA_EncryptData(sm1_key1, "00A", null, null, pucData);
			System.out.println("TA_EncryptData return "+rv+" Cipher: "+new String(pucData.getCipherText()));

			pucData.setPlainText(null);
			rv = jrapi.TA_DecryptData(sm1_key1,"00A", null, null, pucData);
			System.out.println("TA_DecryptData return "+rv+" Plain: "+new String(pucData.getPlainText()));
			
			pucData.setCipherText(null);		
			rv = jrapi.TA_GenerateMac(sm1_key2, "109", null, null, pucData);
			System.out.println("TA_DecryptData return "+rv+" MAC: "+new String(pucData.getCipherText()));	
		} catch (TaHsmException e) {
			e.printStackTrace();
		}

		try {
			TCipher pucData = new TCipher(message,null);
			int rv = jrapi.TA_EncryptData(sm4_key1, "00A", null, null, pucData);
			System.out.println("TA_EncryptData return "+rv+" Cipher: "+new String(pucData.getCipherText()));

			pucData.setPlainText(null);
			rv = jrapi.TA_DecryptData(sm4_key1,"00A", null, null, pucData);
			System.out.println("TA_DecryptData return "+rv+" Plain: "+new String(pucData.getPlainText()));
			
			pucData.setCipherText(null);		
			rv = jrapi.TA_GenerateMac(sm4_key2, "109", null, null, pucData);
			System.out.println("TA_DecryptData return "+rv+" MAC: "+new String(pucData.getCipherText()));	
		} catch (TaHsmException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Generates rsa1 under number 11, passing 65537 and 1024, and rsa2 under number 0, passing 3
	 * and 2048, printing each return code. It then reads rsa1's public key back by number into a
	 * blank TKey and prints its encoded form through TA_RSAPublicKey. All steps share one try
	 * block, so an exception skips every later step, while a nonzero return code does not.
	 */
	public static void genkeypair_RSA(){
		try {
			int rv = jrapi.TA_GenerateRsaKeyPair(rsa_pri1.getKeyID(), 65537, 1024, rsa1);
			System.out.println("TA_GenerateRsaKeyPair rsa1 return "+rv);

			rv = jrapi.TA_GenerateRsaKeyPair(rsa_pri2.getKeyID(), 3, 2048, rsa2);
			System.out.println("TA_GenerateRsaKeyPair rsa2 return "+rv);
			
			// tmpkey carries only the number; TA_GetRSAPublicKey gets it and the key bytes read
			// back from it feed the TA_RSAPublicKey constructor.
			TKey tmpkey = new TKey();
			tmpkey.setKeyID(rsa_pub1.getKeyID());
			jrapi.TA_GetRSAPublicKey(tmpkey);
			TA_RSAPublicKey pubkey1 = new TA_RSAPublicKey(tmpkey.getKey());
			printBuf.PrintBuf(1, pubkey1.getEncoded(), "EncodedPublicKey");
		} catch (TaHsmException e) {
			e.printStackTrace();
		} catch (SJY42Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same flow as genkeypair_RSA for SM2: sm21 under number 21 and sm22 under number 0 are
	 * generated with no further arguments, and only sm21's public key is read back and printed in
	 * encoded form.
	 */
	public static void genkeypair_SM2(){
		try {
			int rv = jrapi.TA_GenerateSM2KeyPair(sm2_pri1.getKeyID(), sm21);
			System.out.println("TA_GenerateSM2KeyPair sm21 return "+rv);

			rv = jrapi.TA_GenerateSM2KeyPair(sm2_pri2.getKeyID(), sm22);
			System.out.println("TA_GenerateSM2KeyPair sm22 return "+rv);
			
			TKey tmpkey = new TKey();
			tmpkey.setKeyID(sm2_pub1.getKeyID());
			jrapi.TA_GetSM2PublicKey(tmpkey);
			TA_SM2PublicKey pubkey1 = new TA_SM2PublicKey(tmpkey.getKey());
			printBuf.PrintBuf(1, pubkey1.getEncoded(), "EncodedPublicKey");
		} catch (TaHsmException e) {
			e.printStackTrace();
		} catch (SJY42Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Signs and verifies a fixed ASCII message three times: with sm21, with sm22, and again with
	 * sm22 through the overloads taking an extra integer 0, a round labelled sm23 in the output.
	 * Each round starts from a fresh TCipher holding only the message, and the same object passes
	 * from the sign call to the verify call. Return codes are printed, not checked, so a failed
	 * sign still leads to a verify.
	 */
	public static void signANDverify_SM2(){
		byte[] message = "I'm SupserMan.".getBytes();
		try {
			TCipher pucData = new TCipher(message,null);
			// The sign call is given the pair's public key as well as its private key, with null
			// in between.
			int rv = jrapi.TA_SM2PrivateKey_Sign(sm21.getPrivateKey(), null, sm21.getPublicKey(), pucData);
			System.out.println("TA_SM2PrivateKey_Sign sm21 return "+rv);

			rv = jrapi.TA_SM2PublicKey_Verify(sm21.getPublicKey(), null, pucData);
			System.out.println("TA_SM2PublicKey_Verify sm21 return "+rv);

			pucData = new TCipher(message,null);
			rv = jrapi.TA_SM2PrivateKey_Sign(sm22.getPrivateKey(), null, sm22.getPublicKey(), pucData);
			System.out.println("TA_SM2PrivateKey_Sign sm22 return "+rv);

			rv = jrapi.TA_SM2PublicKey_Verify(sm22.getPublicKey(), null, pucData);
			System.out.println("TA_SM2PublicKey_Verify sm22 return "+rv);

			pucData = new TCipher(message,null);
			rv = jrapi.TA_SM2PrivateKey_Sign(sm22.getPrivateKey(), null, sm22.getPublicKey(), 0, pucData);
			System.out.println("TA_SM2PrivateKey_Sign sm23 return "+rv);

			rv = jrapi.TA_SM2PublicKey_Verify(sm22.getPublicKey(), null, 0, pucData);
			System.out.println("TA_SM2PublicKey_Verify sm23 return "+rv);
		} catch (TaHsmException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Encrypts the message with each pair's public key and decrypts with its private key in the
	 * same TCipher. The plaintext is nulled between the two steps so a printed plaintext was put
	 * there by TA_SM2PrivateKey_Decrypt; if it stays null, new String throws NullPointerException.
	 */
	public static void encANDdec_SM2(){
		byte[] message = "I'm SupserMan.".getBytes();
		try {
			TCipher pucData = new TCipher(message,null);
			int rv = jrapi.TA_SM2PublicKey_Encrypt(sm21.getPublicKey(),  pucData);
			System.out.println("TA_SM2PublicKey_Encrypt sm21 return "+rv);
			pucData.setPlainText(null);
			rv = jrapi.TA_SM2PrivateKey_Decrypt(sm21.getPrivateKey(),  pucData);
			System.out.println("TA_SM2PublicKey_Verify sm21 return "+rv+", PlainText: "+new String(pucData.getPlainText()));

			pucData = new TCipher(message,null);
			rv = jrapi.TA_SM2PublicKey_Encrypt(sm22.getPublicKey(),  pucData);
			System.out.println("TA_SM2PublicKey_Encrypt sm22 return "+rv);
			pucData.setPlainText(null);
			rv = jrapi.TA_SM2PrivateKey_Decrypt(sm22.getPrivateKey(),  pucData);
			System.out.println("TA_SM2PublicKey_Verify sm22 return "+rv+", PlainText: "+new String(pucData.getPlainText()));
		} catch (TaHsmException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends the byte string pin0_rsa1, the pan value and RSA key number 10 together with zpkx to
	 * TA_TranslatePIN_ascii, then prints the cipherPin entry of the result map. zpkx has number 0
	 * and gets its key bytes directly through setKey.
	 */
	public static void translatePin(){
		"123456".getBytes();
		"0001020304".getBytes();
		String pan = "123456789012";
		byte[] zpkx_lmk = "XA16F44198F49AE10F23E3C79B788ABAA".getBytes();
		byte[] zpkr_lmk = "R7297E60DB6BC3CC3CCF5A74896D4C488".getBytes();
		
		// Converted by form.hexStringToByteArray and passed as the input block of the translation
		// call.
		byte[] pin0_rsa1 = form.hexStringToByteArray("66B7C03C49C17D443E73CA73BEFCB476713418D8F8EBF4F0E7A87AA1627405E4E2926229F146C59C8909CDF83016C2DC6BE2086B000680C304036EB8F1C9EA1377A960123F374C13DD3570E63E568B19B838DF110D8E90E68CE022166F8EF0AF6D27CD566F3F8436A8C922B765F8866E4354EAFA26EA54ADDE2AE3C7DBD51416");
		form.hexStringToByteArray("000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000001D0E212F68BEF262114C28E9D5B284854C80704CCC3CFD4BB736699A98173AA3B4C4762925F14862B00C40A75749D492B19AD87C61C84324A978318");
		form.hexStringToByteArray("0E889F97622E12C82B08640D0B31A2209CC4600308C1C4269A7DE9910595C94569EB03AAE48019B51281CAF263DC7B47202B8BD7C56686F69AC013456C9285BFCD5ECBF2A23E895E2B8445869DBF47D47BB261D62BA864FACD57D4117BC8AD3EFD52820F09340B292466016B14E28F1AE61D47E4D5D8872180FE744AD82EF5BC");
		form.hexStringToByteArray("000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000001D11B1FB23AB09C48D018D484324A978318");
		form.hexStringToByteArray("AEEEE2EFB1BC9B1BB18E9CF418099108CDFF93605D5255085B819BC894F7E3098FC301B62E77EDC3B9C3A5A429DCF98FC6D88C10F67A461DA2DEF393EAFB0B8889D9E386C9D913770483DC2237EE178A76A87BEBFC5D9A74360E98D92F32E9C9F2B8D89E7A92409BCACDD279A7CD85269EC774BF");
		form.hexStringToByteArray("72169109C136E29FF49B89D40FF22E6CD6DE4CA73FC3DCCF78A96E23AD58D4B7AC628F80D2CF54AD6D333D27CBCB4552EA32CFB7962CDA62E0B434282D1C22C8A55B32CF31E97335B86EBFE20FA066E6115F8022CA8F75D3873201B3A897F30ACEA51EA74DF1");
		
		TKey rsaKey = new TKey("RSA KeyIndex", 10);
		new TKey("SM2 KeyIndex", 20);
		
		TKey zpkx = new TKey("X-ZPK_LMK", 0);
		// Key bytes are set from the ASCII bytes of zpkx_lmk; the object keeps type X-ZPK_LMK and
		// number 0.
		zpkx.setKey(zpkx_lmk);
		TKey zpkr = new TKey("R-ZPK_LMK", 0);
		zpkr.setKey(zpkr_lmk);
		
		new TCipherPin();
		Map<String,String> ret_map = new Hashtable<String,String>();
		
		try {
			jrapi.TA_TranslatePIN_ascii(1, rsaKey, 0, 1, zpkx, 0, pan, pin0_rsa1, false, 0 ,0, ret_map);
		} catch (TaHsmException e) {
			e.printStackTrace();
		}
		// The catch lets execution reach this line even when the call threw, and then the print
		// shows null.
		System.out.println("DES Mode 0 Pad 1 CipherPin = "+ret_map.get("cipherPin"));
		
	}
	
	/**
	 * Signs the message with each RSA pair's private key and verifies with its public key, passing
	 * the same 02 argument to both calls and the same TCipher object from sign to verify. rsa2
	 * gets a fresh TCipher so rsa1's output is not carried over; return codes are printed, not
	 * checked.
	 */
	public static void signANDverify_RSA(){
		byte[] message = "I'm SupserMan.".getBytes();
		try {
			TCipher pucData = new TCipher(message,null);
			int rv = jrapi.TA_RSAPrivateKey_Sign(rsa1.getPrivateKey(), "02", pucData);
			System.out.println("TA_RSAPrivateKey_Sign rsa1 return "+rv);

			rv = jrapi.TA_RSAPublicKey_Verify(rsa1.getPublicKey(), "02", pucData);
			System.out.println("TA_RSAPublicKey_Verify rsa1 return "+rv);

			pucData = new TCipher(message,null);
			rv = jrapi.TA_RSAPrivateKey_Sign(rsa2.getPrivateKey(), "02", pucData);
			System.out.println("TA_RSAPrivateKey_Sign rsa2 return "+rv);

			rv = jrapi.TA_RSAPublicKey_Verify(rsa2.getPublicKey(), "02", pucData);
			System.out.println("TA_RSAPublicKey_Verify rsa2 return "+rv);
		} catch (TaHsmException e) {
			e.printStackTrace();
		}
	}
	
	
}
