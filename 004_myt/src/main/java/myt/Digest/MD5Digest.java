package myt.Digest;

/**
 * MD5 as a myt.Digest.Digest, worked by bcprov's digest of the same name and methods.
 */
public class MD5Digest extends org.bouncycastle.crypto.digests.MD5Digest implements Digest {
}
