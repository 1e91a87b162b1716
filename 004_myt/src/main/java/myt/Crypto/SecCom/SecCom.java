/*
 * Opens a TCP connection and exchanges enveloped messages over it. sendData encrypts the payload
 * with the stored public key through CryptUtil, wraps it as a DataOpt item and adds an item
 * carrying this endpoint's name before writing. recvData reads a block and decrypts it with the
 * stored private key. Any failure in either direction surfaces as an IOException carrying the
 * cause's text.
 */
package myt.Crypto.SecCom;

import java.io.IOException;
import java.net.Socket;
import java.security.PrivateKey;
import java.security.PublicKey;

import myt.Crypto.CryptUtil;
import myt.util.DataOpt;

/**
 * desp: a secrly communicate to remote server.
 *       here I will send data to endpoint.
 *       will auted between our client/server
 *       endpoint.
 */

public class SecCom extends Socket {
    PublicKey  pubKey  = null;
    PrivateKey priKey  = null;
    private String meDesc = null;
    public SecCom(String ip,int port,
                  PublicKey pub,PrivateKey pri,
                  String meName) throws IOException, IllegalArgumentException
    {
        // The socket connects here, before the keys are stored, so an unreachable host throws
        // IOException from the superclass constructor.
        super(ip,port);
        try{
            this.pubKey = pub;
            this.priKey = pri;
            this.meDesc = meName;
        }catch(Exception callE){
            throw new IllegalArgumentException("");
        }
    }
    
    /**
     * Only the first len bytes of data are sent; when len equals the array length the array itself
     * is passed on without copying.
     */
    public void sendData(byte[]data,int len) throws IOException{
        byte[] preOutData = null;
        try{
            if(data.length != len){
                preOutData = new byte[len];
                System.arraycopy(data,0,preOutData,0,len);
            }else{
                preOutData = data;
            }
            preOutData = CryptUtil.enEnvelopData(this.pubKey,preOutData);
            preOutData = DataOpt.addItemValue(preOutData, null); //add data item.
            // The enveloped item is passed as the second argument, so the endpoint name and the
            // data go out in a single write; a null name fails here and is reported as
            // IOException.
            preOutData = DataOpt.addItemValue(meDesc.getBytes(), preOutData); //add server desc.
            this.getOutputStream().write(preOutData);
        }catch(Exception ex){
            throw new IOException(ex.toString());
        }
    }
    
    public byte[]recvData(int len) throws IOException { //receives and decrypts an enveloped message.
    	byte[] rvData = new byte[len];
    	int rc = 0;
        try{
            // readNBytes blocks until len bytes arrive or the stream ends, so rc can be smaller
            // than len, and only those rc bytes are decrypted.
            rc = this.getInputStream().readNBytes(rvData, 0, len);
            byte[] dd = new byte[rc];
            System.arraycopy(rvData, 0, dd, 0, rc);
            dd = CryptUtil.deEnvelopData(priKey, dd);
            return dd;
        }catch(Exception ex){
            throw new IOException(ex.toString());
        }
    }
}
