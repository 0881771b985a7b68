/*
 * Implements an RTMP client over a plain TCP socket. connect runs the handshake, starts a
 * background thread that reads chunks until the socket fails, and then sends the connect command.
 * Incoming chunks are reassembled into messages per chunk stream ID and dispatched: control
 * messages (ping, chunk size, bandwidth), invoke results, listener commands, and audio/video for a
 * StreamPlayer. An outgoing invoke either blocks, polling invokeResults until the reader thread
 * stores the _result or _error for its transaction ID, or returns at once. publish starts a thread
 * that drains queued service packets and StreamRecorder packets onto chunk streams 4 (audio) and 5
 * (video); writes from invoke, sendPing, the bandwidth reply and that thread hold out's monitor.
 */
package com.syvitix.androidgvnu.media.rtmp;

import android.hardware.Camera;

import com.syvitix.androidgvnu.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Semaphore;

public class RTMPClient {
    private Socket socket;
    private XDataInputStream in;
    private XDataOutputStream out;

    /**
     * Largest payload read per incoming chunk; it starts at 128 and is replaced when the server
     * sends a set-chunk-size message on chunk stream 2.
     */
    private int serverChunkSize=128;
    /**
     * Per chunk stream ID state, shared by both directions: reassembly buffers and timestamps for
     * incoming messages, and the timestamp base for outgoing headers on the same ID.
     */
    private HashMap<Integer, StreamInfo> chunkStreams=new HashMap<Integer, StreamInfo>();
    private boolean connectSuccessReceived=false;
    private int lastTransactionID=0;
    /**
     * invokeNoWait stores one object per transaction here and releaseStreams clears the map; no
     * code here waits on these objects.
     */
    private HashMap<Integer, Object> invokeLocks=new HashMap<Integer, Object>();
    /**
     * The reader thread writes this map in onCommand and the invoking thread removes from it;
     * every access here is synchronized on the map itself.
     */
    private HashMap<Integer, Object[]> invokeResults=new HashMap<Integer, Object[]>();
    /**
     * lastStreamID is set by each incoming type-0 header and by the publish thread when it writes
     * a type-0 header; the publish thread compares it to decide whether a shorter type-1 header is
     * enough.
     */
    private int lastStreamID=0, lastCsID=0;
    private int lastOutLen=0;
    /**
     * Wall-clock time when C1 is sent; time() returns milliseconds since then, cast to int. Being
     * static, it is shared by every instance.
     */
    private static long timestampOffset=0;

    private StreamPlayer streamPlayer;
    private StreamRecorder streamRecorder;
    public static boolean useSpeaker=true;
    private String appName, connectURL;
    private int playStreamID, publishStreamID;
    private Camera camera;
    /**
     * Of these counters, this class updates only the incoming video ones, ivpsize and ipcount.
     */
    public long ovpsize=0, ivpsize=0, opcount=0, ipcount=0;
    private RPCListener rpcListener=null;
    /**
     * Holds at most 20 packets, so offer in send drops a packet when the queue is full; only the
     * publish thread drains it.
     */
    private ArrayBlockingQueue<byte[]> servicePackets=new ArrayBlockingQueue<byte[]>(20);
    /**
     * A single fair permit serializes building and sending invokes, so transaction IDs are taken
     * in the same order the packets go out.
     */
    private Semaphore invokeSemaphore=new Semaphore(1, true);
    /**
     * Set by disconnect; it silences the reader thread's error callback and ends the publish loop.
     */
    private boolean disconnected=false;
    /**
     * Makes onInVideoStarted fire only for the first incoming video message of this instance.
     */
    private boolean videoStarted=false;

    /**
     * At least two extra params are required, since _params[0] and _params[1] are appended to the
     * connect command; with fewer, the call throws after the socket and reader thread are already
     * running. Returns only after the server answers connect.
     */
    public void connect(String url, Object... _params) throws IOException, URISyntaxException {
        disconnected=false;
        // a new connection starts at the protocol's chunk size, whatever an earlier publish set
        XDataOutputStream.chunkSize=128;
        URI _url=new URI(url);
        if(!_url.getScheme().equals("rtmp")){
            throw new IllegalArgumentException("URL must have rtmp:// scheme");
        }

        String host=_url.getHost();
        int port=_url.getPort();
        // -1 means the URL has no port; 1935 is the standard RTMP port.
        if(port==-1){
            port=1935;
        }

        socket=new Socket(InetAddress.getByName(host), port);
        in=new XDataInputStream(socket.getInputStream());
        // Output is buffered, so every sending path must flush for its bytes to reach the socket.
        out=new XDataOutputStream(new BufferedOutputStream(socket.getOutputStream(), 4096));

        // Handshake
        performHandshake();
        // end Handshake

        HashMap<String, Object> params=new HashMap<String, Object>();
        params.put("app", _url.getPath().substring(1));
        params.put("flashVer", "ANDROID_VK");
        params.put("swfUrl", null);
        params.put("tcUrl", url);
        params.put("fpad", false);
        params.put("audioCodecs", 0x0804);
        params.put("videoCodecs", 0x0080);
        params.put("pageUrl", null);
        params.put("objectEncoding", 0);
        params.put("capabilities", 0x0f);
        params.put("videoFunction", 0x0001);

        // The reader must run before invoke("connect") below, because invoke blocks until this
        // thread stores the _result.
        Thread thr=new Thread(new Runnable(){
            @Override
            public void run(){
                try{
                    loop();
                }catch(Exception x){
                    // disconnect sets the flag before closing the socket, so the read failure that
                    // closing causes is not reported. Any other failure needs a listener to be
                    // set, because it is called without a null check.
                    if(!disconnected){
                        log("OH SHI~");
                        Log.e("vk_RTMP", "Connection error", x);
                        rpcListener.onConnectionSuddenlyClosed();
                    }
                }
            }
        });
        thr.start();

        // NetConnection.Connect.Call
        invoke("connect", 0, 0x03, params, _params[0], _params[1]);
    }

    /**
     * Ends only when receiveNextChunk throws, for example once the socket is closed.
     */
    private void loop() throws IOException{
        while(true){
            receiveNextChunk();
        }
    }

    /**
     * Milliseconds since the handshake's C1, truncated to int.
     */
    static int time(){
        return (int)(System.currentTimeMillis()-timestampOffset);
    }

    private int time(long ts){
        return (int)(ts-timestampOffset);
    }

    public static void log(String format, Object...args){
        Log.d("vk_RTMP", String.format(format, args));
    }

    /**
     * Sends C0 (version byte 3) and C1 (1536 bytes: time, four zero bytes, 1528 random bytes),
     * then reads S0 and S1. C2 echoes S1's timestamp and random bytes, and S2 is read and
     * discarded. The speed figures only feed log lines.
     */
    private void performHandshake() throws IOException{
        out.write(0x03);
        out.flush();
        log("sent C0");
        long startTime = System.currentTimeMillis();

        Random rand=new Random();
        // Resetting the offset here makes outgoing timestamps from time() count from the
        // handshake.
        timestampOffset=System.currentTimeMillis();
        out.writeInt(0); // time
        out.writeInt(0); // zero bytes

        int i;
        // 382 ints are 1528 bytes, which with the two 4-byte fields makes C1 1536 bytes.
        for(i=0;i<382;i++){
            out.writeInt(rand.nextInt()); // fill with pseudorandom bytes
        }
        out.flush();
        log("sent C1");

        int sVer=in.read();
        log("server ver=%d", sVer);

        int sTimestamp=in.readInt();
        log("server ts=%d", sTimestamp);
        in.readInt();

        // 1528 bytes are left of S1's 1536 after its two 4-byte fields.
        byte[] sRandom=new byte[1528];
        in.readFull(sRandom);

        long t=System.nanoTime();
        out.writeInt(sTimestamp);
        // The second C2 field is the milliseconds elapsed since C0 was sent.
        out.writeInt((int)(System.currentTimeMillis()-startTime));
        out.write(sRandom);
        out.flush();
        // The long-by-int division truncates, giving whole nanoseconds per byte for the C2 write.
        double s=(System.nanoTime()-t)/(sRandom.length+8);
        double upSpeed=6e10/s;
        log("UP %f byte/s", s, upSpeed);

        long tr=System.nanoTime();
        // S2 is read as 2 + 382 ints, that is 1536 bytes, and dropped.
        in.readInt();
        in.readInt();
        for(i=0;i<382;i++){
            in.readInt();
        }
        double sr=(System.nanoTime()-tr)/(1536);
        double downSpeed=6e10/sr;

        log("DOWN %f byte/s", s, downSpeed);

        log("handshake done! %d", in.available());
    }

    /**
     * The first byte holds the header format in its top two bits and the chunk stream ID in its
     * low six. IDs 0 and 1 mean the ID follows in one or two bytes, offset by 64. Example: 0x43
     * gives format 1 on ID 3; 0x00 then 0x05 gives ID 69; 0x01, 0x10, 0x01 gives 16+64+256 = 336.
     */
    private void receiveNextChunk() throws IOException{
        int csId=in.read();
        int type=csId>>6;
        csId&=0x3f;
        if(csId==0){
            csId=in.read()+64;
        }else if(csId==1){
            csId=(in.read()+64);
            csId+=(in.read()<<8);
        }
        // A type-0 header carries an absolute timestamp, length, message type and stream ID.
        // Starting a new buffer drops any partly read message on this ID.
        if(type==0){
            int timestamp=in.readInt24();
            int length=in.readInt24();
            int msgType=in.read();
            int streamId=in.readInt();
            if(!chunkStreams.containsKey(csId)){
                // This constructor back-dates timestampStart, so outgoing headers on this ID
                // continue from the server's timestamp.
                chunkStreams.put(csId, new StreamInfo(timestamp));
            }
            StreamInfo si=chunkStreams.get(csId);
            si.lastMessageLength=length;
            si.lastMessageType=msgType;
            si.messageBuffer=new ByteArrayOutputStream();
            si.readLength=0;
            si.timestamp=timestamp;

            lastStreamID=streamId;
        }
        // A type-1 header keeps the stream ID and gives a timestamp delta that is added to the
        // running timestamp.
        if(type==1){
            int timestamp=in.readInt24();
            int length=in.readInt24();
            int msgType=in.read();
            if(!chunkStreams.containsKey(csId)){
                chunkStreams.put(csId, new StreamInfo(timestamp));
            }
            StreamInfo si=chunkStreams.get(csId);
            si.lastMessageLength=length;
            si.lastMessageType=msgType;
            si.messageBuffer=new ByteArrayOutputStream();
            si.timestamp+=timestamp;
            si.readLength=0;
        }

        // A type-2 header carries only a delta; the length, type and partial buffer are kept. A
        // type-3 chunk has no header fields, so it goes straight to the payload read.
        if(type==2){
            int tsDelta=in.readInt24();
            StreamInfo si=chunkStreams.get(csId);
            if(si==null){
                throw new IOException("Unknown chunk stream ID "+csId);
            }
            si.timestamp+=tsDelta;
        }

        // Every format ends here: read up to serverChunkSize bytes of what the message still
        // lacks. Example: a 300-byte message at chunk size 128 arrives as 128, 128 and 44 bytes.
        StreamInfo si=chunkStreams.get(csId);
        if(si==null){
            throw new IOException("Unknown chunk stream ID "+csId);
        }
        if(si.messageBuffer==null){
            throw new IOException("No message header received for chunk stream ID "+csId);
        }
        int remaining=si.lastMessageLength-si.readLength;
        if(remaining<0){
            throw new IOException("Invalid message length "+si.lastMessageLength+" on chunk stream ID "+csId);
        }
        byte[] buf=new byte[Math.min(serverChunkSize, remaining)];
        int numRead=in.readFull(buf);
        si.readLength+=numRead;
        si.messageBuffer.write(buf);
        lastCsID=csId;

        // Resetting the buffer lets following type-2 or type-3 chunks start a new message of the
        // same length and type.
        if(si.readLength>=si.lastMessageLength){ // the entire message has been read
            byte[] msg=si.messageBuffer.toByteArray();
            si.readLength=0;
            si.messageBuffer.reset();
            // Control messages are handled only on chunk stream 2. A ping body is three shorts;
            // type 6 is answered with param1 echoed and this stream's current timestamp.
            if(csId==0x02 && si.lastMessageType==0x04){
                DataInputStream is=new DataInputStream(new ByteArrayInputStream(msg));
                int ptype=is.readShort();
                int param1=is.readShort();
                int param2=is.readShort();

                log("PING (type=%d, param1=%d, param2=%d)", ptype, param1, param2);
                if(ptype==0x06){//ping request
                    sendPing(0x07, param1, si.getCurrentTimestamp());
                }
            }
            if(csId==0x02 && si.lastMessageType==0x01){
                DataInputStream is=new DataInputStream(new ByteArrayInputStream(msg));
                int newChunkSize=is.readInt();
                // A size of 0 would make each chunk read zero bytes, so no message could ever
                // complete.
                if(newChunkSize<1){
                    throw new IOException("Invalid chunk size "+newChunkSize);
                }
                serverChunkSize=newChunkSize;
                log("Server chunk size set to %d", serverChunkSize);
            }
            if(csId==0x02 && si.lastMessageType==0x05){
                // The bandwidth value is sent back as a type-5 message. Holding out's monitor
                // keeps another thread's bytes from landing between the header and the value.
                DataInputStream is=new DataInputStream(new ByteArrayInputStream(msg));
                int bw=is.readInt();
                log("Server BW %d", bw);
                synchronized(out){
                    sendType0Header(0x02, 0x05, 4, 0);
                    out.writeInt(bw);
                    out.flush();
                }
            }
            // The body is AMF: the method name, the transaction number as a Double, then arguments
            // until the buffer is empty. If the second value is not a Double, the cast throws and
            // ends the reader loop.
            if(si.lastMessageType==0x14){ // Invoke
                int transaction;
                String method;
                Object obj;
                ByteArrayInputStream ais=new ByteArrayInputStream(msg);
                XDataInputStream is=new XDataInputStream(ais);
                method=(String) is.readNextAmf();
                obj=is.readNextAmf();

                log("%s - %s", method, obj);

                transaction=(int)((Double)obj).doubleValue();

                Vector<Object> args=new Vector<Object>();
                while(is.available()>0){
                    args.add(is.readNextAmf());
                }

                onCommand(transaction, method, args.toArray());
            }
            // The first byte is skipped before the AMF values, and arguments are read only while
            // more than one byte remains. Errors are logged and not rethrown, so the reader keeps
            // running.
            if(si.lastMessageType==0x0f){ // Command (new way)
                try{
                    ByteArrayInputStream ais=new ByteArrayInputStream(msg);
                    XDataInputStream is=new XDataInputStream(ais);
                    is.read();
                    String method=(String) is.readNextAmf();

                    Vector<Object> args=new Vector<Object>();
                    while(is.available()>1){
                        args.add(is.readNextAmf());
                    }
                    if(rpcListener!=null)
                        rpcListener.onCommand(method, args.toArray());
                }catch(Exception x){Log.w("vk", x);}
            }
            if(si.lastMessageType==0x08){ // Audio data
                // streamPlayer is created in play, so audio arriving before play throws and ends
                // the reader loop; video below has the same dependency.
                streamPlayer.onAudioData(msg);
            }
            if(si.lastMessageType==0x09){ // Video data
                if(!videoStarted && rpcListener!=null){
                    rpcListener.onInVideoStarted();
                    videoStarted=true;
                }
                ivpsize+=msg.length;
                ipcount++;
                streamPlayer.onVideoData(msg);
            }
        }
    }

    /**
     * Sends an AMF invoke (name, transaction ID, args) as message type 0x14 with a type-0 header,
     * then polls every 10 ms with no timeout until the reader stores the reply. It returns the
     * arguments of the _result or _error, and blocks for good if none arrives.
     */
    public Object[] invoke(String method, int streamID, int csID, Object... args) throws IOException{
        try{
            // An interrupt while waiting for the permit is swallowed, and the call carries on.
            invokeSemaphore.acquire();
        }catch(Exception x){}
        int transactionID;
        try{
        ByteArrayOutputStream _buf=new ByteArrayOutputStream();
        XDataOutputStream buf=new XDataOutputStream(_buf);
        buf.writeAmfString(method);
        buf.writeAmfNumber(lastTransactionID);

        for(Object obj:args){
            buf.writeAMF(obj);
        }

        byte[] data=_buf.toByteArray();

        // Header and payload are written under out's monitor so the publish thread cannot
        // interleave chunks with them.
        synchronized(out){
        out.write(csID);
        if(!chunkStreams.containsKey(csID)){
            // A StreamInfo made here has timestampStart 0, so the header timestamp is the
            // wall-clock millisecond count cast to int, unless the reader created this ID's entry
            // first.
            chunkStreams.put(csID, new StreamInfo());
        }
        out.writeInt24(chunkStreams.get(csID).getCurrentTimestamp());
        out.writeInt24(data.length);
        out.write(0x14);
        out.writeIntFlipped(streamID);
        out.writeChunked(data, csID);
        out.flush();
        }
        // taken while the permit is held, so no other invoke sends the same transaction id
        transactionID=lastTransactionID;
        lastTransactionID++;
        }finally{
            invokeSemaphore.release();
        }

        log("invoked %s", method);

        // wait until the receiving thread stores the _result or _error for this transaction
        while(!hasInvokeResult(transactionID)){
            try{
                Thread.sleep(10);
            }catch(Exception x){}
        }

        // Removing the entry returns the reply and keeps the map from growing.
        synchronized(invokeResults){
            return invokeResults.remove(transactionID);
        }
    }

    /**
     * Reads under the same lock that onCommand uses to write.
     */
    private boolean hasInvokeResult(int transactionID){
        synchronized(invokeResults){
            return invokeResults.containsKey(transactionID);
        }
    }

    /**
     * Sends the same packet as invoke but returns right after the flush. Any reply is still stored
     * in invokeResults by onCommand, and nothing here removes it.
     */
    public void invokeNoWait(String method, int streamID, int csID, Object... args) throws IOException{
        try{
            invokeSemaphore.acquire();
        }catch(Exception x){}
        try{
        ByteArrayOutputStream _buf=new ByteArrayOutputStream();
        XDataOutputStream buf=new XDataOutputStream(_buf);
        buf.writeAmfString(method);
        buf.writeAmfNumber(lastTransactionID);

        for(Object obj:args){
            buf.writeAMF(obj);
        }

        byte[] data=_buf.toByteArray();

        synchronized(out){
        out.write(csID);
        if(!chunkStreams.containsKey(csID)){
            chunkStreams.put(csID, new StreamInfo());
        }
        out.writeInt24(chunkStreams.get(csID).getCurrentTimestamp());
        out.writeInt24(data.length);
        out.write(0x14);
        out.writeIntFlipped(streamID);
        out.writeChunked(data, csID);
        out.flush();
        }

        Object lock=new Object();
        // The lock entry and the counter increment happen while the permit is held, so each call
        // gets its own transaction ID.
        invokeLocks.put(lastTransactionID, lock);
        lastTransactionID++;

        log("invoked %s on stream %d", method, streamID);
        }finally{
            invokeSemaphore.release();
        }
    }

    /**
     * Builds a 0x0f command (a zero byte, the name and the args, with no transaction ID) wrapped
     * in a type-0 header on chunk stream 3, and queues it. It reaches the server only once the
     * publish thread drains the queue.
     */
    public void send(String method, int streamID, Object... args) throws IOException{
        ByteArrayOutputStream _buf=new ByteArrayOutputStream();
        XDataOutputStream buf=new XDataOutputStream(_buf);
        buf.write(0);
        buf.writeAmfString(method);

        for(Object obj:args){
            buf.writeAMF(obj);
        }
        byte[] data=_buf.toByteArray();
        // The whole packet, header included, goes into one array so the publish thread can send it
        // with a single write.
        _buf=new ByteArrayOutputStream();
        buf=new XDataOutputStream(_buf);
        buf.write(3);
        if(!chunkStreams.containsKey(3)){
            chunkStreams.put(3, new StreamInfo());
        }
        buf.writeInt24(chunkStreams.get(3).getCurrentTimestamp());
        buf.writeInt24(data.length);
        buf.write(0x0f);
        buf.writeIntFlipped(streamID);
        buf.writeChunked(data, 3);
        servicePackets.offer(_buf.toByteArray());

        log("invoked %s on stream %d", method, streamID);
    }

    /**
     * All three callbacks run on the reader thread.
     */
    public interface RPCListener{
        void onCommand(String cmd, Object[] args);
        void onInVideoStarted();
        void onConnectionSuddenlyClosed();
    }

    public void setRPCListener(RPCListener l){
        rpcListener=l;
    }

    private class StreamInfo{
        int lastMessageLength;
        int lastMessageType;
        ByteArrayOutputStream messageBuffer;
        int readLength;
        int timestamp;
        long timestampStart;
        int lastTimestamp;

        /**
         * Back-dates the start so the current timestamp equals ts now; e.g. ts=5000 gives
         * getCurrentTimestamp() == 5000 at creation.
         */
        public StreamInfo(int ts){
            timestampStart=System.currentTimeMillis()-ts;
        }

        public StreamInfo(){

        }

        public int getCurrentTimestamp(){
            return (int)(System.currentTimeMillis()-timestampStart);
        }

        /**
         * Time since the previous call, starting from lastTimestamp 0 on the first call.
         */
        public int getTimestampDelta(){
            int d=getCurrentTimestamp()-lastTimestamp;
            lastTimestamp=getCurrentTimestamp();
            return d;
        }
    }

    /**
     * Writes a full 12-byte header (1+3+3+1+4) without flushing; the caller writes the payload
     * and, when other threads send too, holds out's monitor.
     */
    private void sendType0Header(int streamID, int msgType, int dataLength, int msgStreamID) throws IOException{
        out.write(streamID);
        if(!chunkStreams.containsKey(streamID)){
            chunkStreams.put(streamID, new StreamInfo());
        }
        out.writeInt24(chunkStreams.get(streamID).getCurrentTimestamp());
        out.writeInt24(dataLength);
        out.write(msgType);
        out.writeIntFlipped(msgStreamID);
    }

    /**
     * The entry for streamID must already exist, or get() returns null and the call throws.
     */
    private void sendType1Header(int streamID, int msgType, int dataLength) throws IOException{
        out.write(streamID | (1<<6));
        out.writeInt24(chunkStreams.get(streamID).getTimestampDelta());
        out.writeInt24(dataLength);
        out.write(msgType);
    }

    private void sendType2Header(int streamID, int prevTime) throws IOException{
        out.write(streamID | (1<<6));
        out.writeInt24(chunkStreams.get(streamID).getCurrentTimestamp() - prevTime);
    }

    /**
     * Format 3 sets both top bits, e.g. stream 4 gives 0xC4; it marks a continuation of the
     * current message.
     */
    private void sendType3Header(int streamID) throws IOException{
        out.write(streamID | (3<<6));
    }

    /**
     * Takes the timestamp from the caller, so no StreamInfo entry is needed; publish passes
     * time().
     */
    private void sendType0Header(int streamID, int msgType, int dataLength, int msgStreamID, long ts) throws IOException{
        out.write(streamID);
        out.writeInt24((int) ts);
        out.writeInt24(dataLength);
        out.write(msgType);
        out.writeIntFlipped(msgStreamID);
    }

    /**
     * The explicit timestamp is a delta: publish passes 20 for audio and 0 for video.
     */
    private void sendType1Header(int streamID, int msgType, int dataLength, long ts) throws IOException{
        out.write(streamID | (1<<6));
        out.writeInt24((int) ts);
        out.writeInt24(dataLength);
        out.write(msgType);
    }

    /**
     * Writes to the given stream instead of the socket, so a header can be built into a buffer.
     */
    private void sendType0Header(XDataOutputStream out, int streamID, int msgType, int dataLength, int msgStreamID, long ts) throws IOException{
        out.write(streamID);
        out.writeInt24((int) ts);
        out.writeInt24(dataLength);
        out.write(msgType);
        out.writeIntFlipped(msgStreamID);
    }

    private void sendType1Header(XDataOutputStream out, int streamID, int msgType, int dataLength, long ts) throws IOException{
        out.write(streamID | (1<<6));
        out.writeInt24((int) ts);
        out.writeInt24(dataLength);
        out.write(msgType);
    }

    private void sendType2Header(int streamID, int prevTime, long ts) throws IOException{
        out.write(streamID | (1<<6));
        out.writeInt24(prevTime);
    }

    /**
     * Sends a 6-byte user-control body (three shorts) as message type 4 on chunk stream 2, under
     * out's monitor, and flushes.
     */
    private void sendPing(int type, int param1, int param2) throws IOException{
        log("send ping, %d, %d, %d", type, param1, param2);
        ByteArrayOutputStream aos=new ByteArrayOutputStream();
        DataOutputStream o=new DataOutputStream(aos);
        o.writeShort(0x07);
        o.writeShort(param1);
        o.writeShort(param2);
        synchronized(out){
            sendType0Header(0x02, 0x04, 6, 0);
            out.write(aos.toByteArray());
            out.flush();
        }
    }

    /**
     * Sends a 10-byte body on chunk stream 2: the short 3, the stream ID and the size, then
     * flushes.
     */
    private void setServerBufferSize(int streamID, int size) throws IOException{
        sendType0Header(0x02, 0x04, 10, 0);
        out.writeShort(0x03);
        out.writeInt(streamID);
        out.writeInt(size);
        out.flush();
    }

    private void onCommand(int transactionID, String name, Object[] args) throws IOException{
        // args[1] is the info object of a status reply; a status level with the connect-success
        // code sets connectSuccessReceived.
        if(args.length>1 && args[1] instanceof HashMap){
            HashMap<String, Object> params=(HashMap<String, Object>)args[1];
            if("status".equals(params.get("level")) && "NetConnection.Connect.Success".equals(params.get("code"))){
                connectSuccessReceived=true;
                log("Connect success!");
            }
        }
        log("onCommand "+name);
        for(Object o:args){
            log(" - "+o);
        }

        // Replies are stored by transaction ID, so a later reply with the same ID replaces one not
        // yet collected.
        if(name.equals("_result") || name.equals("_error")){
            synchronized(invokeResults){
                invokeResults.put(transactionID, args);
            }
        }

    }

    /**
     * The player is created before play is invoked so incoming audio and video find it; the call
     * blocks until the server answers play.
     */
    public void play(String stream, int streamID) throws IOException{
        streamPlayer=new StreamPlayer(useSpeaker);

        sendPing(0x03, 1000, 1000);

        log("INVOKING PLAY ON STREAM %d !!", streamID);

        // The null fills the command object slot before the stream name.
        invoke("play", streamID, 0x08, null, stream);
        playStreamID=streamID;
    }

    /**
     * Announces a chunk size of 1024 to the server, then switches the static outgoing chunk size,
     * sends publish without waiting, creates the recorder with any stored camera and starts the
     * sending thread.
     */
    public void publish(String stream, final int streamID) throws IOException{
        synchronized(out){
            sendType0Header(0x02, 0x01, 4, 0);
            out.writeInt(1024);
            out.flush();
        }
        // The field is static, so this size applies to every instance until connect resets it to
        // 128.
        XDataOutputStream.chunkSize=1024;
        publishStreamID=streamID;
        invokeNoWait("publish", streamID, 0x08, null, stream, "live");
        streamRecorder=new StreamRecorder();
        if(camera!=null)
            streamRecorder.setCamera(camera);
        Thread thr=new Thread(new Runnable(){
            @Override
            public void run(){
                Thread.currentThread().setName("RTMP_Publisher");
                log("publish start");
                int lastType=0;
                try{
                    long ts=0;
                    boolean videoStarted=false, audioStarted=false;
                    while(!disconnected){
                        // Queued packets go out whole before the next media packet. lastType is
                        // reset to 0 because a packet on chunk stream 3 came in between, so the
                        // next media packet gets a full type-0 header.
                        byte[] sp=servicePackets.poll();
                        while(sp!=null){
                            synchronized(out){
                                out.write(sp);
                                out.flush();
                            }
                            sp=servicePackets.poll();
                            log("Sent a service packet");
                            lastType=0;
                        }

                        StreamRecorder.StreamPacket pkt=streamRecorder.getNextPacket();
                        if(ts==0){
                            ts=time();
                        }
                        synchronized(out){
                        // Later pieces of a packet get only a type-3 header on chunk stream 4
                        // (audio) or 5 (video).
                        if(!pkt.first){
                            sendType3Header(pkt.type==0x08?4:5);
                        }else{
                            // A type-1 header is used only when the last thing sent was a media
                            // packet on this stream ID and this media kind already had a type-0
                            // header. Otherwise a type-0 header with time() is sent and that kind
                            // is marked started. Example: the first audio packet gets type 0,
                            // later audio packets get type 1 with delta 20.
                            if(lastOutLen!=-1 && lastStreamID==streamID && lastType!=0 && !(pkt.type==0x08 && !audioStarted) && !(pkt.type==0x09 && !videoStarted)){
                                int t=0;
                                if(pkt.type==0x08)
                                    t=20;
                                sendType1Header(pkt.type==0x08?4:5, pkt.type, pkt.fullSize, t);
                            }else{
                                sendType0Header(pkt.type==0x08?4:5, pkt.type, pkt.fullSize, streamID, time());
                                lastStreamID=streamID;
                                Log.w("vk", "Sent type 0 header!!!");
                                if(pkt.type==0x08) audioStarted=true;
                                if(pkt.type==0x09) videoStarted=true;
                            }
                        }
                        if(pkt.first)
                            ts=pkt.timestamp;
                        lastType=pkt.type;
                        // The payload is written while out's monitor is still held, so its chunks
                        // stay right after their header.
                        out.writeChunked(pkt.data, pkt.type==0x08?4:5);
                        out.flush();
                        }

                    }
                }catch(Exception x){
                    // Any exception ends the thread after it is logged; nothing here restarts it.
                    Log.w("vk_RTMP", x);
                }
            }
        });
        thr.start();
    }

    /**
     * Applies the camera to a running recorder at once and keeps it for recorders made by later
     * publish calls.
     */
    public void setCamera(Camera cam){
        camera=cam;
        if(streamRecorder!=null)
            streamRecorder.setCamera(cam);
    }

    /**
     * Only the stored reference is cleared; a running recorder keeps its camera.
     */
    public void disableCamera(){
        camera=null;
    }

    /**
     * The flag is set first so the reader's error path stays silent and the publish loop exits.
     * deleteStream is sent for both stream IDs, 0 for one never played or published. Any error is
     * ignored and the socket is always closed.
     */
    public void disconnect(){
        disconnected=true;
        releaseStreams();
        try{
            if(!socket.isClosed()){
                invokeNoWait("deleteStream", 0, 3, null, playStreamID);
                invokeNoWait("deleteStream", 0, 3, null, publishStreamID);
            }
        }catch(Exception x){}
        try{
            socket.close();
        }catch(Exception x){}
        log("RTMP disconnected.");
    }

    /**
     * Stops the player and recorder, clears pending invoke state and resets transaction IDs to 0,
     * then sleeps 500 ms.
     */
    public void releaseStreams(){
        if(streamPlayer!=null){
            streamPlayer.stop();
            streamPlayer=null;
        }
        if(streamRecorder!=null){
            streamRecorder.stop();
            streamRecorder=null;
        }
        invokeLocks.clear();
        lastTransactionID=0;
        invokeResults.clear();
        try{
            Thread.sleep(500);
        }catch(Exception x){}
    }
}
