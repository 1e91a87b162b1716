/*
 * Stress-tests a cryptographic device library by running many threads, each of which repeatedly
 * picks a random group of calls and tallies how many succeed and fail. main prints a menu and
 * calls init, which builds the key handles, opens the library from "./hsm.ini" and creates the
 * fixed symmetric keys and the RSA and SM2 key pairs. main then reads the loop count, thread count
 * and sleep seconds from the arguments or standard input, and operation starts the workers. Each
 * worker runs run(), which calls one test method per pass, and every test method records each
 * call's outcome through the synchronized addN counters. operation waits for all threads and
 * prints totals, failures and a throughput figure.
 */
package cn.com.torbenia.hsm.sjj1310;

import cn.com.torbenia.hsm.cipher.TCipher;
import cn.com.torbenia.hsm.cipher.TKey;
import cn.com.torbenia.hsm.cipher.TKeyPair;
import cn.com.torbenia.hsm.crypto.RSA.TA_RSAPublicKey;
import cn.com.torbenia.hsm.crypto.SM2.TA_SM2PublicKey;
import cn.com.torbenia.hsm.crypto.params.taKeyParameter;
import cn.com.torbenia.hsm.exception.SJY42Exception;
import cn.com.torbenia.util.printBuf;

import java.util.Date;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;

/**
 * One instance serves as the Runnable shared by every worker thread. Every field is static, so
 * that instance carries no state of its own, and all threads read the same key handles and update
 * the same counters.
 */
public class testOperation1310 implements Runnable {
	/**
	 * Symmetric key handles, each built in init from an algorithm name and an index. initGenkey
	 * fills handles 0 to 2 of each family before any thread starts, and the worker threads
	 * afterwards read them concurrently.
	 */
	private static TKey des_key0;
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
	
	/**
	 * rsa1 pairs the index-11 handles and rsa2 the index-0 handles. initGenkeyPair_RSA fills both
	 * pairs before the threads start, and signANDverify_RSA uses them.
	 */
	private static TKeyPair	rsa1;
	private static TKeyPair	rsa2;
	private static TKey rsa_pri1;
	private static TKey rsa_pri2;
	private static TKey rsa_pub1;
	private static TKey rsa_pub2;
	
	/**
	 * sm21 pairs the index-21 handles and sm22 the index-0 handles. initGenkeyPair_SM2 fills both
	 * pairs, and the SM2 sign, verify, encrypt and decrypt methods use them.
	 */
	private static TKeyPair sm21;
	private static TKeyPair sm22;
	private static TKey sm2_pri1;
	private static TKey sm2_pri2;
	private static TKey sm2_pub1;
	private static TKey sm2_pub2;
	
	/**
	 * The number of passes each thread makes in run(); main overwrites it and rejects values below
	 * 1.
	 */
	static int LoopNum = 1;
	/**
	 * The number of worker threads operation starts; main overwrites it and rejects values below
	 * 1.
	 */
	static int ThreadNum = 100;
	static int waittime = 1000*60;
	static int sleepsec = 0;
	/**
	 * The library handle that init sets. It stays null if TA_Initialize throws, and main returns
	 * at that point before any test runs.
	 */
	static THardLib jrapi;
	
	/**
	 * countN counts the calls recorded for group N and countRN counts the failures among them, so
	 * countRN never exceeds countN. They change only inside the synchronized addN methods, and
	 * operation reads them after every thread has stopped.
	 */
	static int count1 = 0;
	static int countR1 = 0;
	static int count2 = 0;
	static int countR2 = 0;
	static int count3 = 0;
	static int countR3 = 0;
	static int count4 = 0;
	static int countR4 = 0;
	static int count5 = 0;
	static int countR5 = 0;
	static int count6 = 0;
	static int countR6 = 0;
	static int count7 = 0;
	static int countR7 = 0;
	static int count8 = 0;
	static int countR8 = 0;
	static int count9 = 0;
	static int countR9 = 0;
	static int count10 = 0;
	static int countR10 = 0;
	
	
	/**
	 * init runs before any argument is read, so a failed library start exits without prompting.
	 * With three or more arguments, args[0], args[1] and args[2] give the loop count, thread count
	 * and sleep seconds; for example "500 20 0" means 20 threads of 500 passes each. A non-numeric
	 * argument makes parseInt throw NumberFormatException.
	 */
	public static void main(String[] args) {
		int rt = 0;
		 
		System.out.println();
		System.out.println("\t*****************************************************************************************");
		System.out.println("\t\t\t\t\t\t\t\tStablility Test for Lib1310\t\t\t\t\t\t\t\t\t\t\t");
		System.out.println("\t*****************************************************************************************");
		System.out.println("\t\tParagrame will select one Function bellow to run in each Loop,");
		System.out.println("\t\t\tand there are more than one action in each Function.");
		System.out.println("\t-----------------------------------------------------------------------------------------");
		System.out.println("\t\t\t\t1. Test to Generate Key.");
		System.out.println("\t\t\t\t2. Export Key.");
		System.out.println("\t\t\t\t3. Encrypt & Decrypt & GenerateMac.");
		System.out.println("\t\t\t\t4. Disper Key.");
		System.out.println("\t\t\t\t5. Generate Key Pair RSA.");
		System.out.println("\t\t\t\t6. Sign Message & Verify (RSA).");
		System.out.println("\t\t\t\t7. Generate Key Pair SM2.");
		System.out.println("\t\t\t\t8.Sign Message & Verify (SM2).");
		System.out.println("\t\t\t\t9.Encrypt Message & Decrypt (SM2).");
		System.out.println("\t\t\t\t10.Translate PIN Cipher.");
		System.out.println("\t\t\t\t11.Special function for card issuance according to GP specification.");
		System.out.println("\t*****************************************************************************************");
		init();
		if (jrapi == null)
			return;
		System.out.println("Number of Parameters is " + args.length);
		if (args.length >= 3) {
			LoopNum = Integer.parseInt(args[0]);
			if (LoopNum < 1) {
				System.out.println("Loop Number  Invialid, Exiting...");
				return;
			}
			System.out.println("LoopNum is " + LoopNum);
			ThreadNum = Integer.parseInt(args[1]);
			if (ThreadNum < 1) {
				System.out.println("Thread Number Invialid, Exiting...");
				return;
			}
			System.out.println("ThreadNum is " + ThreadNum);
			sleepsec = Integer.parseInt(args[2]);
			if (sleepsec < 0) {
				System.out.println("sleepsec Invialid, Exiting...");
				return;
			}
			System.out.println("sleepsec is " + sleepsec);
		}
		else {
			// With fewer than three arguments the same three values are prompted for; nextInt
			// throws InputMismatchException on non-integer input.
			Scanner sc = new Scanner(System.in);
			System.out.println("Set Loop Number :");
			LoopNum = sc.nextInt();
			if (LoopNum < 1) {
				System.out.println("Loop Number  Invialid, Exiting...");
				return;
			}
			System.out.println("Set Thread Number:");
			ThreadNum = sc.nextInt();
			if (ThreadNum < 1) {
				System.out.println("Thread Number Invialid, Exiting...");
				return;
			}
			System.out.println("Set SleepTime (Second):");
			sleepsec = sc.nextInt();
			if (sleepsec < 0) {
				System.out.println("SleepTime Invialid, Exiting...");
				return;
			}
		}
		// operation runs only after all three values have passed their range checks.
		operation();
	}
	
	/**
	 * The handles must exist before the three init* calls, because those calls fill them through
	 * the library. If TA_Initialize throws, init returns early, so no key is generated and jrapi
	 * stays null for main to check.
	 */
	public static void init() {
		des_key0 = new TKey("DESede", 10);
		des_key1 = new TKey("DESede", 11);
		des_key2 = new TKey("DESede", 12);
		des_key3 = new TKey("DESede", 0);
		
		sm1_key0 = new TKey("SM1", 20);
		sm1_key1 = new TKey("SM1", 21);
		sm1_key2 = new TKey("SM1", 22);
		sm1_key3 = new TKey("SM1", 0);
		
		sm4_key0 = new TKey("SM4", 30);
		sm4_key1 = new TKey("SM4", 31);
		sm4_key2 = new TKey("SM4", 32);
		sm4_key3 = new TKey("SM4", 0);
		
		rsa_pri1 = new TKey("RSA_Private", 11);
		rsa_pub1 = new TKey("RSA_Public", 11);
		rsa1 = new TKeyPair(rsa_pub1,rsa_pri1);
		rsa_pri2 = new TKey("RSA_Private", 0);
		rsa_pub2 = new TKey("RSA_Public", 0);
		rsa2 = new TKeyPair(rsa_pub2,rsa_pri2);
		
		sm2_pri1 = new TKey("ECC_Private",21);
		sm2_pub1 = new TKey("ECC_Public",21);
		sm21 = new TKeyPair(sm2_pub1,sm2_pri1);
		sm2_pri2 = new TKey("ECC_Private", 0);
		sm2_pub2 = new TKey("ECC_Public", 0);
		sm22 = new TKeyPair(sm2_pub2,sm2_pri2);
		
		try {
			// The path is relative, so the configuration file is looked up in the process's
			// working directory.
			jrapi = THardLib.TA_Initialize("./hsm.ini");
		} catch (TaHsmException e) {
			e.printStackTrace();
			System.out.println("Initialize Failed.");
			return;
		}
		System.out.println("Paragrame Initialize Done.");
		initGenkey();
		initGenkeyPair_RSA();
		initGenkeyPair_SM2();
	}
	
	/**
	 * Being synchronized static, the method locks the class object, so increments from concurrent
	 * threads are not lost. Every call adds one to count1, and a call with false also adds one to
	 * countR1.
	 */
	public synchronized static void add1(boolean ifsuccess) {
		count1++;
		if (!ifsuccess) {
			countR1++;
		}
	}
	
	/**
	 * Same pattern as add1; exportkey records into this pair.
	 */
	public synchronized static void add2(boolean ifsuccess) {
		count2++;
		if (!ifsuccess) {
			countR2++;
		}
	}
	
	/**
	 * Same pattern; enc_dec records into this pair.
	 */
	public synchronized static void add3(boolean ifsuccess) {
		count3++;
		if (!ifsuccess) {
			countR3++;
		}
	}
	
	/**
	 * Same pattern; disperkey records into this pair.
	 */
	public synchronized static void add4(boolean ifsuccess) {
		count4++;
		if (!ifsuccess) {
			countR4++;
		}
	}
	
	/**
	 * Same pattern; genkeypair_RSA records into this pair.
	 */
	public synchronized static void add5(boolean ifsuccess) {
		count5++;
		if (!ifsuccess) {
			countR5++;
		}
	}
	
	/**
	 * Same pattern; signANDverify_RSA records into this pair.
	 */
	public synchronized static void add6(boolean ifsuccess) {
		count6++;
		if (!ifsuccess) {
			countR6++;
		}
	}
	
	/**
	 * Same pattern; genkeypair_SM2 records into this pair.
	 */
	public synchronized static void add7(boolean ifsuccess) {
		count7++;
		if (!ifsuccess) {
			countR7++;
		}
	}
	
	/**
	 * Same pattern; signANDverify_SM2 records into this pair.
	 */
	public synchronized static void add8(boolean ifsuccess) {
		count8++;
		if (!ifsuccess) {
			countR8++;
		}
	}
	
	/**
	 * Same pattern; encANDdec_SM2 records into this pair.
	 */
	public synchronized static void add9(boolean ifsuccess) {
		count9++;
		if (!ifsuccess) {
			countR9++;
		}
	}
	
	public synchronized static void add10(boolean ifsuccess) {
		count10++;
		if (!ifsuccess) {
			countR10++;
		}
	}
	
	/**
	 * Generates nine keys at their fixed indexes, three per family, with the type letter X for
	 * DESede, P for SM1 and R for SM4. Key 1 of each family is generated with "00A" and keys 0 and
	 * 2 with "109". Later methods pass these same codes with the same keys, for example des_key1
	 * with "00A" in enc_dec. Each call has its own try, so one failure does not stop the rest, and
	 * nothing here touches the counters.
	 */
	public static void initGenkey() {
		int rv = 0;
		try {
			rv = jrapi.TA_GenerateKey(des_key0.getKeyID(), 'X', "109", des_key0);
			if (rv != 0) {
				System.out.println("TA_GenerateKey return error, " + rv);
			}
			else {
				// The check value is printed as text decoded with the platform's default charset.
				System.out.println("Check Value for des_key0:" + new String(des_key0.getKeyCV()));
			}
		} catch (TaHsmException e) {
			e.printStackTrace();
		}
		try {
			rv = jrapi.TA_GenerateKey(des_key1.getKeyID(), 'X', "00A", des_key1);
			if (rv != 0) {
				System.out.println("TA_GenerateKey return error, " + rv);
			}
			else {
				System.out.println("Check Value for des_key1:" + new String(des_key1.getKeyCV()));
			}
		} catch (TaHsmException e) {
			e.printStackTrace();
		}
		try {
			rv = jrapi.TA_GenerateKey(des_key2.getKeyID(), 'X', "109", des_key2);
			if (rv != 0) {
				System.out.println("TA_GenerateKey return error, " + rv);
			}
			else {
				System.out.println("Check Value for des_key2:" + new String(des_key2.getKeyCV()));
			}
		} catch (TaHsmException e) {
			e.printStackTrace();
		}
		try {
			rv = jrapi.TA_GenerateKey(sm1_key0.getKeyID(), 'P', "109", sm1_key0);
			if (rv != 0) {
				System.out.println("TA_GenerateKey return error, " + rv);
			}
			else {
				System.out.println("Check Value for sm1_key0:" + new String(sm1_key0.getKeyCV()));
			}
		} catch (TaHsmException e) {
			e.printStackTrace();
		}
		try {
			rv = jrapi.TA_GenerateKey(sm1_key1.getKeyID(), 'P', "00A", sm1_key1);
			if (rv != 0) {
				System.out.println("TA_GenerateKey return error, " + rv);
			}
			else {
				System.out.println("Check Value for sm1_key1:" + new String(sm1_key1.getKeyCV()));
			}
		} catch (TaHsmException e) {
			e.printStackTrace();
		}
		try {
			rv = jrapi.TA_GenerateKey(sm1_key2.getKeyID(), 'P', "109", sm1_key2);
			if (rv != 0) {
				System.out.println("TA_GenerateKey return error, " + rv);
			}
			else {
				System.out.println("Check Value for sm1_key2:" + new String(sm1_key2.getKeyCV()));
			}
		} catch (TaHsmException e) {
			e.printStackTrace();
		}
		try {
			rv = jrapi.TA_GenerateKey(sm4_key0.getKeyID(), 'R', "109", sm4_key0);
			if (rv != 0) {
				System.out.println("TA_GenerateKey return error, " + rv);
			}
			else {
				System.out.println("Check Value for sm4_key0:" + new String(sm4_key0.getKeyCV()));
			}
		} catch (TaHsmException e) {
			e.printStackTrace();
		}
		try {
			rv = jrapi.TA_GenerateKey(sm4_key1.getKeyID(), 'R', "00A", sm4_key1);
			if (rv != 0) {
				System.out.println("TA_GenerateKey return error, " + rv);
			}
			else {
				System.out.println("Check Value for sm4_key1:" + new String(sm4_key1.getKeyCV()));
			}
		} catch (TaHsmException e) {
			e.printStackTrace();
		}
		try {
			rv = jrapi.TA_GenerateKey(sm4_key2.getKeyID(), 'R', "109", sm4_key2);
			if (rv != 0) {
				System.out.println("TA_GenerateKey return error, " + rv);
			}
			else {
				System.out.println("Check Value for sm4_key2:" + new String(sm4_key2.getKeyCV()));
			}
		} catch (TaHsmException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reuses one index-0 handle for three generations, one per family letter. Each call records
	 * once into group 1, so a pass that meets no exception adds 3 to count1.
	 */
	public static void genkey() {
		int rv = 0;
		TKey tmpKey = new TKey();
		tmpKey.setKeyID(0);
		try {
			rv = jrapi.TA_GenerateKey(tmpKey.getKeyID(), 'X', "109", tmpKey);
			add1(rv == 0);
			if (rv != 0) {
				System.out.println("TA_GenerateKey X, return:" + rv);
			}
		} catch (TaHsmException e) {
			System.out.println("TA_GenerateKey X, throw:" + e);
			add1(false);
		}
		try {
			rv = jrapi.TA_GenerateKey(tmpKey.getKeyID(), 'P', "00A", tmpKey);
			add1(rv == 0);
			if (rv != 0) {
				System.out.println("TA_GenerateKey P, return:" + rv);
			}
		} catch (TaHsmException e) {
			System.out.println("TA_GenerateKey X, throw:" + e);
			add1(false);
		}
		try {
			rv = jrapi.TA_GenerateKey(tmpKey.getKeyID(), 'R', "00A", tmpKey);
			add1(rv == 0);
			if (rv != 0) {
				System.out.println("TA_GenerateKey R, return:" + rv);
			}
		} catch (TaHsmException e) {
			System.out.println("TA_GenerateKey X, throw:" + e);
			add1(false);
		}
	}
	
	/**
	 * Exports each family's key 0 under its key 1, using the same code pairing as initGenkey. The
	 * DES call passes 8-byte arrays and the SM1 and SM4 calls pass 16-byte arrays. Each call
	 * builds its own taKeyParameter and records once, so count2 grows by 3 per invocation.
	 */
	public static void exportkey() {
		int rv = 0;
		try {
			taKeyParameter keyMessage = new taKeyParameter("01234".getBytes(),
					"11111111".getBytes(),
					"000000".getBytes());
			rv = jrapi.TA_ExportCipherKeyByTK(des_key0, "109",
					"87654321".getBytes(), des_key1, "00A",
					"87654321".getBytes(), keyMessage);
			add2(rv == 0);
			if(rv != 0) {
				System.out.println("TA_ExportCipherKeyByTK DES, return:" + rv);
			}
		} catch (TaHsmException e) {
			System.out.println("TA_ExportCipherKeyByTK DES, throw:" + e);
			add2(false);
		}
		try {
			taKeyParameter keyMessage = new taKeyParameter("01234".getBytes(),
					"11111111".getBytes(),
					"000000".getBytes());
			rv = jrapi.TA_ExportCipherKeyByTK(sm1_key0, "109",
					"8765432187654321".getBytes(), sm1_key1, "00A",
					"8765432187654321".getBytes(), keyMessage);
			add2(rv == 0);
			if(rv != 0) {
				System.out.println("TA_ExportCipherKeyByTK SM1, return:" + rv);
			}
		} catch (TaHsmException e) {
			System.out.println("TA_ExportCipherKeyByTK SM1, throw:" + e);
			add2(false);
		}
		try {
			taKeyParameter keyMessage = new taKeyParameter("01234".getBytes(),
					"11111111".getBytes(),
					"000000".getBytes());
			rv = jrapi.TA_ExportCipherKeyByTK(sm4_key0, "109",
					"8765432187654321".getBytes(), sm4_key1, "00A", 
					"8765432187654321".getBytes(), keyMessage);
			add2(rv == 0);
			if(rv != 0) {
				System.out.println("TA_ExportCipherKeyByTK SM4, return:" + rv);
			}
		} catch (TaHsmException e) {
			System.out.println("TA_ExportCipherKeyByTK SM4, throw:" + e);
			add2(false);
		}
	}
	
	/**
	 * Runs nine derivations into one reused index-0 handle, three from each family's key 0. The
	 * DES calls pass 8 bytes of derivation data and the SM1 and SM4 calls pass 16 bytes. Each call
	 * has its own try and records once, so count4 grows by exactly 9 per invocation.
	 */
	public static void disperkey() {
		int rv = 0;
		TKey tmpKey = new TKey();
		tmpKey.setKeyID(0);
		try {
			rv = jrapi.TA_DisperKey(des_key0, tmpKey, 'X', "00A",
					"12345678".getBytes());
			add4(rv == 0);
			if(rv != 0) {
				System.out.println("TA_DisperKey DES-X, return:" + rv);
			}
		} catch (TaHsmException e) {
			System.out.println("TA_DisperKey DES-X, throw:" + e);
			add4(false);
		}
		try {
			rv = jrapi.TA_DisperKey(des_key0, tmpKey, 'U', "109",
					"12345678".getBytes());
			add4(rv == 0);
			if(rv != 0) {
				System.out.println("TA_DisperKey DES-U, return:" + rv);
			}
		} catch (TaHsmException e) {
			System.out.println("TA_DisperKey DES-U, throw:" + e);
			add4(false);
		}
		try {
			rv = jrapi.TA_DisperKey(des_key0, tmpKey, 'X', "00A",
					"12345678".getBytes());
			add4(rv == 0);
			if(rv != 0) {
				System.out.println("TA_DisperKey DES-X, return:" + rv);
			}
		} catch (TaHsmException e) {
			System.out.println("TA_DisperKey DES-X, throw:" + e);
			add4(false);
		}
		try {
			rv = jrapi.TA_DisperKey(sm1_key0, tmpKey, 'P', "00A",
					"1234567890ABCDEF".getBytes());
			add4(rv == 0);
			if(rv != 0) {
				System.out.println("TA_DisperKey SM1, return:" + rv);
			}
		} catch (TaHsmException e) {
			System.out.println("TA_DisperKey SM1, throw:" + e);
			add4(false);
		}
		try {
			rv = jrapi.TA_DisperKey(sm1_key0, tmpKey, 'P', "109",
					"1234567890ABCDEF".getBytes());
			add4(rv == 0);
			if(rv != 0) {
				System.out.println("TA_DisperKey SM1, return:" + rv);
			}
		} catch (TaHsmException e) {
			System.out.println("TA_DisperKey SM1, throw:" + e);
			add4(false);
		}
		try {
			rv = jrapi.TA_DisperKey(sm1_key0, tmpKey, 'P', "00A",
					"1234567890ABCDEF".getBytes());
			add4(rv == 0);
			if(rv != 0) {
				System.out.println("TA_DisperKey SM1, return:" + rv);
			}
		} catch (TaHsmException e) {
			System.out.println("TA_DisperKey SM1, throw:" + e);
			add4(false);
		}
		try {
			rv = jrapi.TA_DisperKey(sm4_key0, tmpKey, 'P', "00A",
					"1234567890ABCDEF".getBytes());
			add4(rv == 0);
			if(rv != 0) {
				System.out.println("TA_DisperKey SM4, return:" + rv);
			}
		} catch (TaHsmException e) {
			System.out.println("TA_DisperKey SM4, throw:" + e);
			add4(false);
		}
		try {
			rv = jrapi.TA_DisperKey(sm4_key0, tmpKey, 'P', "109",
					"1234567890ABCDEF".getBytes());
			add4(rv == 0);
			if(rv != 0) {
				System.out.println("TA_DisperKey SM4, return:" + rv);
			}
		} catch (TaHsmException e) {
			System.out.println("TA_DisperKey SM4, throw:" + e);
			add4(false);
		}
		try {
			rv = jrapi.TA_DisperKey(sm4_key0, tmpKey, 'P', "00A",
					"1234567890ABCDEF".getBytes());
			add4(rv == 0);
			if(rv != 0) {
				System.out.println("TA_DisperKey SM4, return:" + rv);
			}
		} catch (TaHsmException e) {
			System.out.println("TA_DisperKey SM4, throw:" + e);
			add4(false);
		}
	}
	
	/**
	 * For each family it chains encrypt, decrypt and MAC on one TCipher. The 32-byte message is a
	 * whole number of both 8-byte and 16-byte blocks. A throw abandons the rest of that family's
	 * chain and records a single failure. For example, if encrypt throws, count3 grows by 1 for
	 * that family instead of 3.
	 */
	public static void enc_dec() {
		int rv = 0;
		byte[] message = "1234567890ABCDEF1234567890ABCDEF".getBytes();
		try {
			TCipher pucData = new TCipher(message, null);
			rv = jrapi.TA_EncryptData(des_key1, "00A", null, null,
					pucData);
			add3(rv == 0);
			if(rv != 0) {
				System.out.println("enc_dec DES, return:" + rv);
			}
			// The plaintext is cleared so the decrypt call works from the ciphertext the encrypt
			// call left in pucData.
			pucData.setPlainText(null);
			rv = jrapi.TA_DecryptData(des_key1, "00A", null, null,
					pucData);
			add3(rv == 0);
			if(rv != 0) {
				System.out.println("enc_dec DES, return:" + rv);
			}
			// The ciphertext is cleared before the MAC call, so only the decrypted plaintext
			// remains in pucData.
			pucData.setCipherText(null);
			rv = jrapi.TA_GenerateMac(des_key2, "109", null,
					 null , pucData);
			add3(rv == 0);
			if(rv != 0) {
				System.out.println("enc_dec DES, return:" + rv);
			}
		} catch (TaHsmException e) {
			System.out.println("enc_dec DES, throw:" + e);
			add3(false);
		}
		try {
			TCipher pucData = new TCipher(message, null);
			rv = jrapi.TA_EncryptData(sm1_key1, "00A", null, null,
					pucData);
			add3(rv == 0);
			if(rv != 0) {
				System.out.println("enc_dec SM1, return:" + rv);
			}
			pucData.setPlainText(null);
			rv = jrapi.TA_DecryptData(sm1_key1, "00A", null, null,
					pucData);
			add3(rv == 0);
			if(rv != 0) {
				System.out.println("enc_dec SM1, return:" + rv);
			}
			pucData.setCipherText(null);
			rv = jrapi.TA_GenerateMac(sm1_key2, "109", null,
					 null, pucData);
			add3(rv == 0);
			if(rv != 0) {
				System.out.println("enc_dec SM1, return:" + rv);
			}
		} catch (TaHsmException e) {
			System.out.println("enc_dec SM1, throw:" + e);
			add3(false);
		}
		try {
			TCipher pucData = new TCipher(message, null);
			rv = jrapi.TA_EncryptData(sm4_key1, "00A", null, null,
					pucData);
			add3(rv == 0);
			if(rv != 0) {
				System.out.println("enc_dec SM4, return:" + rv);
			}
			pucData.setPlainText(null);
			rv = jrapi.TA_DecryptData(sm4_key1, "00A", null, null,
					pucData);
			add3(rv == 0);
			if(rv != 0) {
				System.out.println("enc_dec SM4, return:" + rv);
			}
			pucData.setCipherText(null);
			rv = jrapi.TA_GenerateMac(sm4_key2, "109", null,
					null, pucData);
			add3(rv == 0);
			if(rv != 0) {
				System.out.println("enc_dec SM4, return:" + rv);
			}
		} catch (TaHsmException e) {
			System.out.println("enc_dec SM4, throw:" + e);
			add3(false);
		}
	}
	
	/**
	 * Generates rsa1 with exponent 65537 and 1024 bits at index 11, and rsa2 with exponent 3 and
	 * 2048 bits at index 0. It then reads the index-11 public key back, parses it and prints its
	 * encoding. Return codes are only printed, and a throw of either caught type skips the
	 * remaining steps.
	 */
	public static void initGenkeyPair_RSA() {
		int rv = 0;
		try {
			rv = jrapi.TA_GenerateRsaKeyPair(rsa_pri1.getKeyID(), 65537, 1024, rsa1);
			System.out.println("TA_GenerateRsaKeyPair rsa1 return " + rv);
			rv = jrapi.TA_GenerateRsaKeyPair(rsa_pri2.getKeyID(), 3, 2048, rsa2);
			System.out.println("TA_GenerateRsaKeyPair rsa2 return " + rv);
			
			TKey tmpkey = new TKey();
			tmpkey.setKeyID(rsa_pub1.getKeyID());
			jrapi.TA_GetRSAPublicKey(tmpkey);
			TA_RSAPublicKey pubkey1 = new TA_RSAPublicKey(tmpkey.getKey());
			printBuf.PrintBuf(1, pubkey1.getEncoded(), "EncodedPublicKey");
		} catch (TaHsmException e1) {
			e1.printStackTrace();
		} catch (SJY42Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs two generations into a temporary index-0 pair, then reads back rsa_pub1's public key,
	 * so one invocation records up to three results. The parsed TA_RSAPublicKey is built only when
	 * the read returned 0 and is then dropped. Either exception type ends the sequence and records
	 * one failure.
	 */
	public static void genkeypair_RSA() {
		int rv = 0;
		TKey tmpPublic = new TKey();
		TKey tmpPrivate = new TKey();
		tmpPublic = new TKey();
		tmpPublic.setKeyID(0);
		tmpPrivate = new TKey();
		tmpPrivate.setKeyID(0);
		TKeyPair tmpKeyPair = new TKeyPair(tmpPublic,tmpPrivate);
		try {
			rv = jrapi.TA_GenerateRsaKeyPair(tmpPublic.getKeyID(), 65537, 1024, tmpKeyPair);
			add5(rv == 0);
			if(rv != 0) {
				System.out.println("genkeypair_RSA , return:" + rv);
			}
			rv = jrapi.TA_GenerateRsaKeyPair(tmpPublic.getKeyID(), 3, 2048, tmpKeyPair);
			add5(rv == 0);
			if(rv != 0) {
				System.out.println("genkeypair_RSA , return:" + rv);
			}
			
			TKey tmpkey = new TKey();
			tmpkey.setKeyID(rsa_pub1.getKeyID());
			rv = jrapi.TA_GetRSAPublicKey(tmpkey);
			add5(rv == 0);
			if(rv != 0) {
				System.out.println("genkeypair_RSA , return:" + rv);
			}
			if (rv == 0) {
				TA_RSAPublicKey pubkey1 = new TA_RSAPublicKey(tmpkey.getKey());
			}
		} catch (TaHsmException e1) {
			System.out.println("TA_DecryptData SM4, throw:" + e1);
			add5(false);
		} catch (SJY42Exception e) {
			System.out.println("TA_DecryptData SM4, throw:" + e);
			add5(false);
		}
	}
	
	/**
	 * All threads share the one Runnable instance. The start time is taken before any thread
	 * starts, so the 100 ms gap between starts counts in the elapsed time; 100 threads add about
	 * 10 seconds.
	 */
	public static void operation() {
		String thNm = null;
		Date st = new Date();
		int i = 0;
		testOperation1310 test = new testOperation1310();
		
		Thread[] th = new Thread[ThreadNum];
		for (i = 0; i < ThreadNum; i++) {
			thNm = String.format("StablilityTHread-%d", i);
			th[i] = new Thread(test, thNm);
			// Daemon threads do not keep the JVM alive, so the process can exit once main returns.
			th[i].setDaemon(true);
			th[i].start();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		Date end = new Date();
		long tmUsed = 0;
		// busy-wait until every worker thread has finished
		for (i = 0; i < ThreadNum; i++) {
			while(th[i].isAlive());
		}
		end = new Date();
		// The elapsed wall-clock time in milliseconds, measured from before the first thread start
		// until the last thread finishes.
		tmUsed = end.getTime() - st.getTime();
		System.out.println(ThreadNum + "Threads * " + LoopNum
		        + "Loops,  Used " + tmUsed + " Milliseconds.");
		// Integer division: 60000 ms over 100 threads times 10 loops prints 60. One loop may make
		// several library calls.
		System.out.println("Average Used " + tmUsed/(ThreadNum*LoopNum) + " Milliseconds/Loop.");
		System.out.println("\tGenerate Key [" + count1 + "] times, Failed [" + countR1 + "] times.");
		System.out.println("\tExport Key [" + count2 + "] times, Failed [" + countR2 + "] times.");
		System.out.println("\tEncrypt & Decrypt & GenerateMac [" + count3 + "] times, Failed [" + countR3 + "] times.");
		System.out.println("\tDisper Key [" + count4 + "] times, Failed [" + countR4 + "] times.");
		System.out.println("\tGenerate Key Pair RSA [" + count5 + "] times, Failed [" + countR5 + "] times.");
		System.out.println("\tSign Message & Verify (RSA). [" + count6 + "] times, Failed [" + countR6 + "] times.");
		System.out.println("\tGenerate Key Pair SM2 [" + count7 + "] times, Failed [" + countR7 + "] times.");
		System.out.println("\tSign Message & Verify (SM2) [" + count8 + "] times, Failed [" + countR8 + "] times.");
		System.out.println("\tEncrypt Message & Decrypt (SM2) [" + count9 + "] times, Failed [" + countR9 + "] times.");
		System.out.println("\tTranslate PIN Cipher [" + count10 + "] times, Failed [" + countR10 + "] times.");
		// This sums the recorded calls of all ten groups per second. For example, 12000 calls in
		// 60000 ms prints 200.
		System.out.println("\t [" + (count1+count2+count3+count4+count5+count6+count7+count8+count9+count10)*1000/tmUsed + "] Operation per Second.");
	}
	
	/**
	 * Mirrors initGenkeyPair_RSA: it generates sm21 at index 21 and sm22 at index 0, then reads
	 * back and prints the index-21 public key.
	 */
	public static void initGenkeyPair_SM2() {
		int rv = 0;
		try {
			rv = jrapi.TA_GenerateSM2KeyPair(sm2_pri1.getKeyID(),sm21);
			System.out.println("TA_GenerateSM2KeyPair sm21 return " + rv);
			rv = jrapi.TA_GenerateSM2KeyPair(sm2_pri2.getKeyID(),sm22);
			System.out.println("TA_GenerateSM2KeyPair sm22 return " + rv);
			
			TKey tmpkey = new TKey();
			tmpkey.setKeyID(sm2_pub1.getKeyID());
			jrapi.TA_GetSM2PublicKey(tmpkey);
			TA_SM2PublicKey pubkey1 = new TA_SM2PublicKey(tmpkey.getKey());
			printBuf.PrintBuf(1, pubkey1.getEncoded(), "EncodedPublicKey");
		} catch (TaHsmException e1) {
			e1.printStackTrace();
		} catch (SJY42Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Mirrors genkeypair_RSA: it makes two generations into an index-0 pair and reads back
	 * sm2_pub1's public key, recording up to three results in group 8's neighbour pair add7.
	 */
	public static void genkeypair_SM2() {
		int rv = 0;
		TKey tmpPublic = new TKey();
		TKey tmpPrivate = new TKey();
		tmpPublic = new TKey();
		tmpPublic.setKeyID(0);
		tmpPrivate = new TKey();
		tmpPrivate.setKeyID(0);
		TKeyPair tmpKeyPair = new TKeyPair(tmpPublic,tmpPrivate);
		try {
			rv = jrapi.TA_GenerateSM2KeyPair(tmpPublic.getKeyID(), tmpKeyPair);
			add7(rv == 0);
			if(rv != 0) {
				System.out.println("genkeypair_SM2 , return:" + rv);
			}
			rv = jrapi.TA_GenerateSM2KeyPair(tmpPublic.getKeyID(), tmpKeyPair);
			add7(rv == 0);
			if(rv != 0) {
				System.out.println("genkeypair_SM2 , return:" + rv);
			}
			
			TKey tmpkey = new TKey();
			tmpkey.setKeyID(sm2_pub1.getKeyID());
			rv = jrapi.TA_GetSM2PublicKey(tmpkey);
			add7(rv == 0);
			if(rv != 0) {
				System.out.println("genkeypair_SM2 , return:" + rv);
			}
			if (rv == 0) {
				TA_SM2PublicKey pubkey1 = new TA_SM2PublicKey(tmpkey.getKey());
			}
		} catch (TaHsmException e1) {
			System.out.println("genkeypair_SM2 , throw:" + e1);
			add7(false);
		} catch (SJY42Exception e) {
			System.out.println("genkeypair_SM2 , throw:" + e);
			add7(false);
		}
	}
	
	/**
	 * Each verify checks the signature its preceding sign left in pucData, and a fresh TCipher is
	 * built before each sign so no signature carries over. The third pair uses the overloads that
	 * take an extra 0 argument. A pass with no throw adds 6 to count8.
	 */
	public static void signANDverify_SM2() {
		int rv = 0;
		byte[] message = "I'm SupserMan.".getBytes();
		try {
			TCipher pucData = new TCipher(message, null);
			rv = jrapi.TA_SM2PrivateKey_Sign(sm21.getPrivateKey(), null, 
					sm21.getPublicKey(), pucData);
			add8(rv == 0);
			if(rv != 0) {
				System.out.println("signANDverify_SM2 , return:" + rv);
			}
			rv = jrapi.TA_SM2PublicKey_Verify(sm21.getPublicKey(),
					null, pucData);
			add8(rv == 0);
			if(rv != 0) {
				System.out.println("signANDverify_SM2 , return:" + rv);
			}
			pucData = new TCipher(message, null);
			rv = jrapi.TA_SM2PrivateKey_Sign(sm22.getPrivateKey(), null,
					sm22.getPublicKey(), pucData);
			add8(rv == 0);
			if(rv != 0) {
				System.out.println("signANDverify_SM2, return:" + rv);
			}
			rv = jrapi.TA_SM2PublicKey_Verify(sm22.getPublicKey(), null, pucData);
			add8(rv == 0);
			if(rv != 0) {
				System.out.println("signANDverify_SM2, return:" + rv);
			}
			pucData = new TCipher(message, null);
			rv = jrapi.TA_SM2PrivateKey_Sign(sm22.getPrivateKey(), null,
					sm22.getPublicKey(), 0, pucData);
			add8(rv == 0);
			if(rv != 0) {
				System.out.println("signANDverify_SM2, return:" + rv);
			}
			rv = jrapi.TA_SM2PublicKey_Verify(sm22.getPublicKey(), null, 0, pucData);
			add8(rv == 0);
			if(rv != 0) {
				System.out.println("signANDverify_SM2, return:" + rv);
			}
		} catch (TaHsmException e1) {
			System.out.println("signANDverify_SM2, throw:" + e1);
			add8(false);
		}
	}
	
	/**
	 * For each pair it encrypts with the public key, clears the plaintext and decrypts with the
	 * private key, so the decrypt result comes only from the ciphertext. A pass with no throw adds
	 * 4 to count9.
	 */
	public static void encANDdec_SM2() {
		int rv = 0;
		byte[] message = "I'm SupserMan.".getBytes();
		try {
			TCipher pucData = new TCipher(message, null);
			rv = jrapi.TA_SM2PublicKey_Encrypt(sm21.getPublicKey(), pucData);
			add9(rv == 0);
			if(rv != 0) {
				System.out.println("encANDdec_SM2, return:" + rv);
			}
			pucData.setPlainText(null);
			rv = jrapi.TA_SM2PrivateKey_Decrypt(sm21.getPrivateKey(), pucData);
			add9(rv == 0);
			if(rv != 0) {
				System.out.println("encANDdec_SM2, return:" + rv);
			}
			pucData = new TCipher(message, null);
			rv = jrapi.TA_SM2PublicKey_Encrypt(sm22.getPublicKey(), pucData);
			add9(rv == 0);
			if(rv != 0) {
				System.out.println("encANDdec_SM2, return:" + rv);
			}
			pucData.setPlainText(null);
			rv = jrapi.TA_SM2PrivateKey_Decrypt(sm22.getPrivateKey(), pucData);
			add9(rv == 0);
			if(rv != 0) {
				System.out.println("encANDdec_SM2, return:" + rv);
			}
		} catch (TaHsmException e1) {
			System.out.println("encANDdec_SM2, throw:" + e1);
			add9(false);
		}
	}
	
	/**
	 * Signs with each pair's private key and verifies with its public key, passing the same "02"
	 * argument to both calls. A fresh TCipher is built before the second pair is used. A pass with
	 * no throw adds 4 to count6.
	 */
	public static void signANDverify_RSA() {
		int rv = 0;
		byte[] message = "I'm SupserMan.".getBytes();
		try {
			TCipher pucData = new TCipher(message, null);
			rv = jrapi.TA_RSAPrivateKey_Sign(rsa1.getPrivateKey(),
					"02", pucData);
			add6(rv == 0);
			if(rv != 0) {
				System.out.println("signANDverify_RSA, return:" + rv);
			}
			rv = jrapi.TA_RSAPublicKey_Verify(rsa1.getPublicKey(),
					"02", pucData);
			add6(rv == 0);
			if(rv != 0) {
				System.out.println("signANDverify_RSA, return:" + rv);
			}
			pucData = new TCipher(message, null);
			rv = jrapi.TA_RSAPrivateKey_Sign(rsa2.getPrivateKey(),
					"02", pucData);
			add6(rv == 0);
			if(rv != 0) {
				System.out.println("signANDverify_RSA, return:" + rv);
			}
			rv = jrapi.TA_RSAPublicKey_Verify(rsa2.getPublicKey(),
					"02", pucData);
			add6(rv == 0);
			if(rv != 0) {
				System.out.println("signANDverify_RSA, return:" + rv);
			}
		} catch (TaHsmException e1) {
			System.out.println("signANDverify_RSA, throw:" + e1);
			add6(false);
		}
	}
	
	/**
	 * Makes seven library calls, each of which returns a Map of results. A call is treated as
	 * successful only when its "status" entry starts with "00:". Failures are printed with the
	 * call name and the current thread, and none of the counters is touched. A fresh key triple is
	 * built before each call that takes one.
	 */
	public static void GPFunction() {
		myt.cahsm.BaseSJJ1310.SJJ1310LKKey bhmy;
		myt.cahsm.BaseSJJ1310.SJJ1310LKKey bdcmy[];
		bhmy = null;
		bdcmy = null;
		// The second call below takes an array of exactly three key triples.
		bdcmy = new myt.cahsm.BaseSJJ1310.SJJ1310LKKey[3];
		Map<String, String> r = null;
		
		r = jrapi.CSKmcDcFXSKmc3Kpmy_G1(0, -1, "X", "FB1EBAD4D27986591CDD805C09C6E5AC", -1, 
				"X", "FB1EBAD4D27986591CDD805C09C6E5AC", "010203040506", 1);
		// The null test comes first so that a missing status is reported as a failure instead of
		// reaching startsWith.
		if (r.get("status") == null || !(r.get("status").startsWith("00:"))) {
			System.out.println("----CSKmcDcFXSKmc3Kpmy_G1-----" + Thread.currentThread().toString());
		}
		
		bhmy = new myt.cahsm.BaseSJJ1310.SJJ1310LKKey("X", "011", "FB1EBAD4D27986591CDD805C09C6E5AC");
		bdcmy[0] = new myt.cahsm.BaseSJJ1310.SJJ1310LKKey("X", "109", "84BE3F9DF32844D77B60C89583EBC6B2");
		bdcmy[1] = new myt.cahsm.BaseSJJ1310.SJJ1310LKKey("R", "109", "8DBD3678578715FF669C473B64EDDA3E");
		bdcmy[2] = new myt.cahsm.BaseSJJ1310.SJJ1310LKKey("R", "109", "8DBD3678578715FF669C473B64EDDA3E");
		r = jrapi.KdekDcDthhmy_G2(0, bhmy, "010203040506", 1, 2, 1, 
				"1234567890123456EDCBA9876FEDCBA9", bdcmy);
		if (r.get("status") == null || !(r.get("status").startsWith("00:"))) {
			System.out.println("----KdekDcDthhmy_G2-----" + Thread.currentThread().toString());
		}
		
		bhmy = new myt.cahsm.BaseSJJ1310.SJJ1310LKKey("X", "011", "FB1EBAD4D27986591CDD805C09C6E5AC");
		r = jrapi.KdekJmmgsj_G3(0, bhmy, "010203040506", 1, "010203040506", 1);
		if (r.get("status") == null || !(r.get("status").startsWith("00:"))) {
			System.out.println("----KdekJmmgsj_G3-----" + Thread.currentThread().toString());
		}
		
		bhmy = new myt.cahsm.BaseSJJ1310.SJJ1310LKKey("X", "011", "FB1EBAD4D27986591CDD805C09C6E5AC");
		r = jrapi.SencJm_G4(0, bhmy, "010203040506", 1, "010203040506", 1);
		// From this call on, the raw status is printed even when it indicates success.
		System.out.println(r.get("status"));
		if (r.get("status") == null || !(r.get("status").startsWith("00:"))) {
			System.out.println("----SencJm_G4-----" + Thread.currentThread().toString());
		}
		
		bhmy = new myt.cahsm.BaseSJJ1310.SJJ1310LKKey("X", "011", "FB1EBAD4D27986591CDD805C09C6E5AC");
		r = jrapi.SencJsCMAC_G5(3, bhmy, "010203040506", 1, "010203040506", 1, 1, "1234567812345678");
		System.out.println(r.get("status"));
		if (r.get("status") == null || !(r.get("status").startsWith("00:"))) {
			System.out.println("----SencJsCMAC_G5-----" + Thread.currentThread().toString());
		}
		
		bhmy = new myt.cahsm.BaseSJJ1310.SJJ1310LKKey("X", "011", "FB1EBAD4D27986591CDD805C09C6E5AC");
		r = jrapi.SrmacJsRMAC_G6(3, bhmy, "010203040506", 1, "010203040506", 1, 1, "1234567812345678", "28B21F67F75D1908");
		System.out.println(r.get("status"));
		if (r.get("status") == null || !(r.get("status").startsWith("00:"))) {
			System.out.println("----SrmacJsRMAC_G6-----" + Thread.currentThread().toString());
		}
		
		bhmy = new myt.cahsm.BaseSJJ1310.SJJ1310LKKey("X", "011", "FB1EBAD4D27986591CDD805C09C6E5AC");
		r = jrapi.Wbrz_G7(bhmy, "010203040506", "0102030405060708", "00010A0B0C0D0E0F", "58031BFBC8D51290");
		System.out.println(r.get("status"));
		if (r.get("status") == null || !(r.get("status").startsWith("00:"))) {
			System.out.println("----Wbrz_G7-----" + Thread.currentThread().toString());
		}
	}
	
	/**
	 * Runs in the calling thread with no exit path other than an exception. nextInt(9) yields 0 to
	 * 8, so item falls between 1 and 9.
	 */
	public static void single() {
		int item = 0;
		Random r = new Random();
		while (true) {
			item = r.nextInt(9)+1;
			switch(item) {
			case 1:
				genkey();
				break;
			case 2:
				exportkey();
				break;
			case 3:
				enc_dec();
				break;
			case 4:
				disperkey();
				break;
			case 5:
				genkeypair_RSA();
				break;
			case 6:
				signANDverify_RSA();
				break;
			case 7:
				genkeypair_SM2();
				break;
			case 8:
				signANDverify_SM2();
				break;
			case 9:
				encANDdec_SM2();
				break;
			case 11:
				GPFunction();
				break;
			}
		}
	}
	
	/**
	 * Each thread uses its own Random and makes LoopNum passes. nextInt(10)+1 draws 1 to 10, and a
	 * draw that matches no case makes no call in that pass.
	 */
	public void run() {
		int item = 0;
		Random r = new Random();
		for (int i = 0; i < LoopNum; i++) {
			// Progress is printed on passes 0, 100, 200 and so on; a LoopNum of 250 prints three
			// lines.
			if (i%100 == 0) {
				System.out.println("Thread[" + Thread.currentThread().getName() + "], LoopNum[" + i + "].\n");
			}
			item = r.nextInt(10)+1;
			switch(item) {
			case 1:
				genkey();
				break;
			case 2:
				exportkey();
				break;
			case 3:
				enc_dec();
				break;
			case 4:
				disperkey();
				break;
			case 6:
				signANDverify_RSA();
				break;
			case 7:
				genkeypair_SM2();
				break;
			case 8:
				signANDverify_SM2();
				break;
			case 9:
				encANDdec_SM2();
				break;
			case 11:
				GPFunction();
				break;
			}
		}
	}
}
