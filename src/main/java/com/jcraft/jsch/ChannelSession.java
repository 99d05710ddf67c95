/*
 * Pumps bytes from the channel's local input stream to the remote side as SSH channel data
 * messages, one read per message, until the stream ends, the channel closes or the thread is
 * cleared, then wakes any threads waiting on the thread object.
 */
package com.jcraft.jsch;

class ChannelSession extends Channel {
  private static byte[] _session="session".getBytes();

  ChannelSession(){
    super();
    type=_session;
    io=new IO();
  }
  public void run(){
    Buffer buf=new Buffer(rmpsize); 
    Packet packet=new Packet(buf);
    int i=-1;
    try{ 
      while(isConnected() && 
            thread!=null &&
	    io!=null &&
	    io.in!=null){
        // Bytes are read straight into the buffer after the header that the putByte and putInt
        // calls below write, so skip(i) only steps over data already in place.
        i=io.in.read(buf.buffer, 
		     14, 
		     buf.buffer.length-14
		     -16 -20    // padding and mac
		     );
        if(i==0)continue;
        if(i==-1){
          eof();
          break;
        }

	if (close) break;

	packet.reset();
	buf.putByte((byte)Session.SSH_MSG_CHANNEL_DATA);
	buf.putInt(recipient);
	buf.putInt(i);
	buf.skip(i);
	session.write(packet, this, i);
      }
    }
    catch(Exception e){
    }
    if(thread!=null){
       synchronized(thread){thread.notifyAll();}
    }   
    thread=null;
  }

}
