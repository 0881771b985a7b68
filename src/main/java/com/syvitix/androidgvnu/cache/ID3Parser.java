package com.syvitix.androidgvnu.cache;

import com.syvitix.androidgvnu.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.HashMap;

public class ID3Parser {
	private byte[] albumArt;
	HashMap<String, String> textData=new HashMap<String, String>();
	private static final boolean DEBUG=false;

	private byte[] unsynchronize(byte[] array) {
		ByteArrayInputStream bais=new ByteArrayInputStream(array);
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		int prev=0;
		while(bais.available()>0){
			int c=bais.read();
			// drop the 0x00 inserted after each 0xFF
			if(!(c==0 && prev==0xFF))
				baos.write(c);
			prev=c;
		}
		return baos.toByteArray();
	}

	public ID3Parser(byte[] d) {
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(d));
			dis.skip(3); // "ID3"
			int version = dis.read();
			if(version==3 || version==4 || version==2) {
				dis.read(); // minor version
				int flags = dis.read();
				boolean unsync = (flags & 0x80)>0;
				boolean extendedHeader = (flags & 0x40)>0;
				dis.skip(4); // tag size
				if(unsync){
					byte[] unsynced=new byte[dis.available()];
					dis.read(unsynced);
					dis=new DataInputStream(new ByteArrayInputStream(unsynchronize(unsynced)));
				}
				if(extendedHeader && version!=2)
					dis.skip(10);			
				while(dis.available()>4){
					byte[] fourCC = new byte[version > 2 ? 4 : 3];
					dis.read(fourCC);
					if(fourCC[0]==0)
						break;
					String fourCCString = new String(fourCC);
					int frameSize = version > 2 ? dis.readInt() : dis.read() << 16 | dis.read() << 8 | dis.read();
					if(version==4) // syncsafe integer
						frameSize=(frameSize >> 24 & 0x7F) << 21 | (frameSize >> 16 & 0x7F) << 14 | (frameSize >> 8 & 0x7F) << 7 | (frameSize & 0x7F);
					if(version>2)
						dis.readShort(); // frame flags
					if(fourCCString.startsWith("T") && !"TXXX".equals(fourCCString) && !"TXX".equals(fourCCString)){ // Text frame
						int encoding=dis.read();
						byte[] data=new byte[Math.min(frameSize-1, dis.available())];
						dis.read(data);
						String text;
						text=new String(data, 0, data.length, encoding==1 ? "UTF-16" : encoding==2 ? "UTF-16BE" : encoding==3 ? "UTF-8" : "cp1251");
						text=text.replace("\u0000", "");
						textData.put(fourCCString, text);
					} else if("APIC".equals(fourCCString) || "PIC".equals(fourCCString)){ // embedded art
						int headerPadding=0;
						dis.read(); headerPadding+=1; // text encoding
						if(version!=2){
							char b;
							do{
								b=(char)dis.read();
								headerPadding++;
							}while(b!='\u0000' && b!='\uffff');
						}else{
							headerPadding+=3;
							dis.skip(3);
						}
						dis.read(); headerPadding+=1; // picture type
						char b;
						do{
							b=(char)dis.read();
							headerPadding++;
						}while(b!='\u0000' && b!='\uffff');
						if(frameSize-headerPadding>dis.available())
							throw new EOFException("Picture frame size "+frameSize+" exceeds available data "+dis.available());
						albumArt=new byte[frameSize-headerPadding];
						Log.i("vk", "Allocated "+albumArt.length+" bytes, available = "+dis.available());
						dis.readFully(albumArt);
						Log.d("vk", "Available after cover = "+dis.available());
					} else
						dis.skip(frameSize);
				}
			}else
				Log.w("vk", "ID3 tag of unsupported version "+version);
		} catch (Exception x) {
			Log.w("vk", x);
			return;
		}
	}
	public byte[] getAlbumArt(){
		return albumArt;
	}
	public String getArtist(){
		return textData.get(textData.containsKey("TPE1") ? "TPE1" : "TP1");
	}
	public String getAlbum(){
		return textData.get(textData.containsKey("TALB") ? "TALB" : "TAL");
	}
	public String getTitle(){
		return textData.get(textData.containsKey("TIT2") ? "TIT2" : "TT2");
	}
}
