/*
 * Builds an outgoing message in a growable buffer and sends it over a socket as one or more
 * packets, each with an 8-byte header of type, status, big-endian total length and four zero
 * bytes, then reads the reply packet by packet. A message is started with startPacket, which
 * reserves the header space, filled with the write methods, and sent with flush or resetPacket;
 * sendPacket splits the body by packetSize and loads the first reply packet after the last one
 * goes out. The read methods consume readBuffer from readPos to readLimit and call fillReadBuffer
 * when it runs out, so one value may span two packets. lastPacketType and endOfMessage describe
 * the packet loaded last. Write and read methods differ in byte order, so the order each one uses
 * must match the peer.
 */
package com.daltevik.jturbo.tds;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.util.Arrays;

/**
 * One write buffer and one read buffer, with their positions kept in fields, are shared by all
 * methods, so a message is built, sent and its reply read in turn through the same object.
 */
public class TdsStream {
   /**
    * The length field in every header counts these 8 bytes, and startPacket holds writeBuffer
    * positions 0 to 7 for them.
    */
   static final int HEADER_SIZE = 8;
   public static final byte PACKET_TYPE_QUERY = 1;
   public static final byte PACKET_TYPE_LOGIN = 2;
   public static final byte PACKET_TYPE_RPC = 3;
   public static final byte PACKET_TYPE_REPLY = 4;
   public static final byte PACKET_TYPE_ATTENTION = 6;
   private static final int DEFAULT_PACKET_SIZE = 512;
   /**
    * Largest packet sendPacket sends, header included; 0 falls back to 512.
    */
   int packetSize = DEFAULT_PACKET_SIZE;
   public BufferedOutputStream out = null;
   public BufferedInputStream in = null;
   byte[] writeBuffer;
   /**
    * Next free index in writeBuffer; when the message is sent it is the message length including
    * the 8 reserved header bytes.
    */
   int writePos = 0;
   /**
    * Type of the message being built; 0 means startPacket has not been called since the last
    * reset.
    */
   int packetType = 0;
   /**
    * Set to the header type byte of every packet fillReadBuffer loads, including types it then
    * rejects.
    */
   public int lastPacketType = 0;
   byte[] readBuffer;
   /**
    * readPos is the next byte of the loaded body and readLimit its length, so readPos >= readLimit
    * makes the next read load another packet.
    */
   public int readPos = 0;
   int readLimit = 0;
   int spareA = 0;
   int spareB = 0;
   /**
    * True when the status byte of the packet loaded last was 1, the status sendPacket puts on the
    * final packet of a message.
    */
   public boolean endOfMessage = false;
   String encoding;
   static int reserved = 0;
   Socket socket;

   public TdsStream(Socket socket) throws IOException {
      this.encoding = null;
      // Disables Nagle's algorithm so small packets, such as the header-only attention, are not
      // held back.
      socket.setTcpNoDelay(true);
      this.socket = socket;
      this.out = new BufferedOutputStream(socket.getOutputStream());
      this.in = new BufferedInputStream(socket.getInputStream());
      // The reader is built with no charset, so getEncoding gives the name of the platform default
      // charset; no bytes are read through it.
      InputStreamReader reader = new InputStreamReader(this.in);
      this.encoding = reader.getEncoding();
      // writeBuffer grows on demand, while readBuffer is replaced by a body-sized array on each
      // packet load.
      this.writeBuffer = new byte[1024];
      this.readBuffer = new byte[1024];
   }

   public void writeByte(byte value) throws IOException {
      // putByte grows writeBuffer first, so a write never runs past its end.
      this.putByte(this.writePos++, value);
   }

   public void writeBytes(byte[] data) throws IOException {
      this.growBuffer(this.writePos + data.length);
      System.arraycopy(data, 0, this.writeBuffer, this.writePos, data.length);
      this.writePos += data.length;
   }

   public void writeDouble(Double value) throws IOException {
      // Low byte first: 1.0 has bits 0x3FF0000000000000 and goes out as 00 00 00 00 00 00 F0 3F.
      long bits = Double.doubleToLongBits(value);
      this.writeByte((byte)(bits & 255L));
      this.writeByte((byte)(bits >> 8 & 255L));
      this.writeByte((byte)(bits >> 16 & 255L));
      this.writeByte((byte)(bits >> 24 & 255L));
      this.writeByte((byte)(bits >> 32 & 255L));
      this.writeByte((byte)(bits >> 40 & 255L));
      this.writeByte((byte)(bits >> 48 & 255L));
      this.writeByte((byte)(bits >> 56 & 255L));
   }

   /**
    * High byte first, the reverse of writeIntLE and readInt: 0x01020304 goes out as 01 02 03 04.
    */
   public void writeInt(int value) throws IOException {
      this.writeByte((byte)(value >> 24 & 255));
      this.writeByte((byte)(value >> 16 & 255));
      this.writeByte((byte)(value >> 8 & 255));
      this.writeByte((byte)(value & 255));
   }

   /**
    * High byte first, while readLong reads the low byte first.
    */
   public void writeLong(long value) throws IOException {
      this.writeByte((byte)(value >> 56 & 255L));
      this.writeByte((byte)(value >> 48 & 255L));
      this.writeByte((byte)(value >> 40 & 255L));
      this.writeByte((byte)(value >> 32 & 255L));
      this.writeByte((byte)(value >> 24 & 255L));
      this.writeByte((byte)(value >> 16 & 255L));
      this.writeByte((byte)(value >> 8 & 255L));
      this.writeByte((byte)(value & 255L));
   }

   public void writeString(String value, int length, byte padding) throws IOException {
      byte[] bytes = new byte[length];
      int space = this.writeBuffer.length - this.writePos;
      // This getBytes form keeps only the low 8 bits of each char and throws
      // IndexOutOfBoundsException when length exceeds the string's length, so exactly length bytes
      // are written.
      value.getBytes(0, length, bytes, 0);
      if (length > space) {
         this.growBuffer(this.writePos + length);
      }

      System.arraycopy(bytes, 0, this.writeBuffer, this.writePos, length);
      this.writePos += length;
   }

   /**
    * Low byte first, the reverse of putShort: 0x0102 goes out as 02 01.
    */
   public void writeShort(short value) throws IOException {
      this.putByte(this.writePos++, (byte)(value & 255));
      this.putByte(this.writePos++, (byte)(value >> 8 & 255));
   }

   // Writes the string's bytes, then the padding byte up to the given length.
   public void writePaddedString(String value, int length, byte padding) throws IOException {
      boolean flag = TdsException.enabled;
      // The bytes taken are capped at length, so a longer string is cut and a shorter one is
      // padded; each char keeps only its low 8 bits.
      byte[] bytes = new byte[Math.min(length, value.length())];
      value.getBytes(0, bytes.length, bytes, 0);
      int pos = 0;
      int state;
      // state 1 means check the bound and state 0 means write the byte at pos; with
      // TdsException.enabled false, state starts at 1 so the bound is checked before any write.
      if (flag) {
         state = 0;
      } else {
         state = 1;
      }

      while(true) {
         if (state != 0) {
            if (pos < bytes.length) {
               state = 0;
               continue;
            }

            // pos carries on from bytes.length, so the padding loop adds length minus bytes.length
            // bytes: "ab" with length 4 writes a, b and two padding bytes.
            if (!flag) {
               int padState;
               if (flag) {
                  padState = 0;
               } else {
                  padState = 1;
               }

               while(true) {
                  if (padState != 0) {
                     if (pos < length) {
                        padState = 0;
                        continue;
                     }

                     if (!flag) {
                        return;
                     }
                  } else {
                     this.writeByte(padding);
                  }

                  ++pos;
                  padState = 1;
               }
            }
         } else {
            this.writeByte(bytes[pos]);
         }

         ++pos;
         state = 1;
      }
   }

   /**
    * Low byte first: 0x01020304 goes out as 04 03 02 01.
    */
   public void writeIntLE(int value) throws IOException {
      this.writeByte((byte)(value & 255));
      this.writeByte((byte)(value >> 8 & 255));
      this.writeByte((byte)(value >> 16 & 255));
      this.writeByte((byte)(value >> 24 & 255));
   }

   // Splits the write buffer into packets of at most the packet size and sends them;
   // after the last packet the reply is read.
   void sendPacket(byte packetType, byte[] buffer, int offset, int length) throws Exception {
      boolean flag = TdsException.enabled;
      if (this.out == null) {
         throw new Exception("[JTurbo Driver]: Connection is closed");
      } else {
         // Packet bytes are taken from writeBuffer, so chunkSize is cut to its length when it is
         // shorter than packetSize.
         int chunkSize = this.packetSize != 0 ? this.packetSize : DEFAULT_PACKET_SIZE;
         if (this.writeBuffer.length < this.packetSize) {
            chunkSize = this.writeBuffer.length;
         }

         try {
            // Input already waiting on the socket is discarded so it is not read as part of this
            // message's reply.
            this.in.skip((long)this.in.available());
            int state;
            if (flag) {
               state = 0;
            } else {
               state = 1;
            }

            while(true) {
               if (state != 0) {
                  // offset counts body bytes already sent and the body sits at
                  // writeBuffer[8..length), so the loop runs while length - 8 > offset; with
                  // length 8 or less nothing is sent and no reply is read.
                  if (length - 8 > offset) {
                     state = 0;
                     continue;
                  }

                  if (!flag) {
                     return;
                  }
               } else {
                  // The header is written straight to out, starting with the type byte, so the 8
                  // reserved bytes at the front of writeBuffer are never sent.
                  this.out.write(packetType);
               }

               sendChunk: {
                  // Example with packetSize 512 and length 1100 (1092 body bytes): offsets 0 and
                  // 504 each send a full 512-byte packet with status 0, then offset 1008 sends the
                  // final packet with status 1, length 92 and 84 body bytes.
                  if (length - 8 - offset > chunkSize - 8) {
                     this.out.write(0);
                     this.writeShortBE((short)chunkSize);
                     this.writeIntBE(0);
                     this.out.write(this.writeBuffer, offset + 8, chunkSize - 8);
                     this.out.flush();
                     if (!flag) {
                        break sendChunk;
                     }
                  }

                  // The final packet has status 1 and a length of 8 plus the body bytes left.
                  this.out.write(1);
                  this.writeShortBE((short)(length - offset));
                  this.writeIntBE(0);
                  this.out.write(this.writeBuffer, offset + 8, length - offset - 8);
                  this.out.flush();

                  try {
                     // The first reply packet is loaded at once, replacing readBuffer and any
                     // unread bytes in it; a TdsException from the load becomes an IOException.
                     this.fillReadBuffer();
                  } catch (TdsException e) {
                     throw new IOException(e.toString());
                  }
               }

               // Offset moves by a full packet's body even after the final packet, which makes
               // length - 8 > offset false and ends the loop: in the example it becomes 1512.
               offset += chunkSize - 8;
               state = 1;
            }
         } catch (InterruptedIOException e) {
            // On a timeout or interrupt while blocked on the socket, buffered output is pushed out
            // and pending input discarded before the exception goes to the caller.
            this.out.flush();
            this.in.skip((long)this.in.available());
            throw e;
         } catch (Exception e) {
            e.printStackTrace();
            throw e;
         }
      }
   }

   public void unreadByte() {
      // Steps back only within the loaded body: each load replaces readBuffer, so bytes of an
      // earlier packet cannot be unread, and at readPos 0 the index becomes -1 and the array
      // access throws ArrayIndexOutOfBoundsException.
      --this.readPos;
      byte current = this.readBuffer[this.readPos];
   }

   public byte readByte() throws TdsException, IOException {
      // Loading the next packet when the body is used up lets a multi-byte read continue across
      // packets.
      if (this.readPos >= this.readLimit) {
         this.fillReadBuffer();
      }

      return this.readBuffer[this.readPos++];
   }

   public byte[] readBytes(int count) throws TdsException, IOException {
      if (count < 0) {
         throw new IOException("[JTurbo Driver]: Invalid length " + count);
      }

      byte[] result = new byte[count];
      int copied = 0;
      // Copies what the loaded body holds, then loads the next packet; a count of 0 returns an
      // empty array without touching the stream.
      while (copied < count) {
         if (this.readPos >= this.readLimit) {
            this.fillReadBuffer();
         }

         int chunk = Math.min(count - copied, this.readLimit - this.readPos);
         System.arraycopy(this.readBuffer, this.readPos, result, copied, chunk);
         this.readPos += chunk;
         copied += chunk;
      }

      return result;
   }

   public int readShort() throws TdsException, IOException {
      // High byte first through readShortBE, while readUnsignedShort takes the low byte first:
      // bytes 01 02 give 258 here and 513 there, and both return 0 to 65535.
      byte[] bytes = new byte[]{this.readByte(), this.readByte()};
      return readShortBE(bytes, 0);
   }

   // Reads the 8-byte packet header, then the packet body into the read buffer.
   private void fillReadBuffer() throws TdsException, IOException {
      boolean flag = TdsException.enabled;
      byte[] header = new byte[HEADER_SIZE];
      int headerRead = 0;
      int state;
      if (flag) {
         state = 0;
      } else {
         state = 1;
      }

      // in.read may return fewer bytes than asked, so the header is read in a loop; in this branch
      // base holds the count so far and increment the bytes just read, summed into headerRead.
      while(true) {
         int base;
         int increment;
         if (state != 0) {
            if (headerRead < HEADER_SIZE) {
               state = 0;
               continue;
            }

            byte type = header[0];
            this.lastPacketType = type;
            // The big-endian length field counts the header, so a field of 00 20 (32) leaves a
            // 24-byte body, and a field below 8 is rejected.
            int bodyLength = readShortBE(header, 2) - HEADER_SIZE;
            if (bodyLength < 0) {
               throw new IOException("[JTurbo Driver]: Invalid packet length " + (bodyLength + HEADER_SIZE));
            }
            base = type;
            increment = 2;
            if (!flag) {
               // Only types 1, 2 and 4 are kept; any other type has its body skipped, so the
               // stream stays aligned, before UnknownPacketException is thrown.
               if (base != increment && type != 1 && type != 4) {
                  // skipNBytes throws EOFException if the stream ends before the whole body is
                  // skipped.
                  this.in.skipNBytes((long)bodyLength);
                  throw new UnknownPacketException(type, header);
               }

               // Lets a reader tell whether more packets of the reply follow the one being loaded.
               this.endOfMessage = header[1] == 1;
               // A new array exactly the body's size replaces readBuffer, so unread bytes of the
               // previous packet are dropped.
               this.readBuffer = new byte[bodyLength];
               int bodyRead = 0;
               int bodyState;
               if (flag) {
                  bodyState = 0;
               } else {
                  bodyState = 1;
               }

               while(true) {
                  if (bodyState != 0) {
                     if (bodyRead >= bodyLength) {
                        // The body is read in full before readPos and readLimit are reset for it.
                        this.readLimit = bodyLength;
                        this.readPos = 0;
                        return;
                     }

                     bodyState = 0;
                     continue;
                  }

                  int bodyCount = this.in.read(this.readBuffer, bodyRead, bodyLength - bodyRead);
                  // A negative count means the stream ended partway through the body.
                  if (bodyCount < 0) {
                     throw new IOException("[JTurbo Driver]: Connection is closed");
                  }

                  bodyRead += bodyCount;
                  bodyState = 1;
               }
            }
         } else {
            base = headerRead;
            increment = this.in.read(header, headerRead, HEADER_SIZE - headerRead);
            if (increment < 0) {
               throw new IOException("[JTurbo Driver]: Connection is closed");
            }
         }

         headerRead = base + increment;
         state = 1;
      }
   }

   /**
    * Low byte first, the reverse of writeInt: bytes 04 03 02 01 give 0x01020304.
    */
   public int readInt() throws TdsException, IOException {
      int byte0 = this.readByte() & 255;
      int byte1 = (this.readByte() & 255) << 8;
      int byte2 = (this.readByte() & 255) << 16;
      int byte3 = (this.readByte() & 255) << 24;
      return byte0 | byte1 | byte2 | byte3;
   }

   /**
    * Low byte first, the reverse of writeLong.
    */
   public long readLong() throws TdsException, IOException {
      long byte0 = (long)(this.readByte() & 255);
      long byte1 = (long)(this.readByte() & 255) << 8;
      long byte2 = (long)(this.readByte() & 255) << 16;
      long byte3 = (long)(this.readByte() & 255) << 24;
      long byte4 = (long)(this.readByte() & 255) << 32;
      long byte5 = (long)(this.readByte() & 255) << 40;
      long byte6 = (long)(this.readByte() & 255) << 48;
      long byte7 = (long)(this.readByte() & 255) << 56;
      return byte0 | byte1 | byte2 | byte3 | byte4 | byte5 | byte6 | byte7;
   }

   public int readUnsignedShort() throws TdsException, IOException {
      short low = (short)(this.readByte() & 255);
      int high = (this.readByte() & 255) << 8;
      return low + high;
   }

   public boolean isAtEnd() {
      // readBuffer is sized to the body on each load, so this is true when the loaded packet is
      // used up, not necessarily the whole reply; before the first load the 1024-byte buffer makes
      // it false at readPos 0.
      return this.readPos == this.readBuffer.length;
   }

   /**
    * Masking both bytes keeps the result in 0 to 65535; used for header lengths and readShort.
    */
   private static int readShortBE(byte[] bytes, int offset) {
      int low = bytes[offset + 1] & 255;
      int high = (bytes[offset] & 255) << 8;
      return low | high;
   }

   public byte peekByte() throws TdsException, IOException {
      // Loads the same way as readByte but leaves readPos in place, so the next readByte returns
      // this byte.
      if (this.readPos >= this.readLimit) {
         this.fillReadBuffer();
      }

      return this.readBuffer[this.readPos];
   }

   /**
    * After the send, writePos is 0 rather than 8, so startPacket must come before the next
    * message's writes for its header space to be held; with nothing written since the reset,
    * sendPacket finds no body and nothing goes out.
    */
   public void resetPacket() throws IOException {
      try {
         this.sendBuffered(true);
         this.writePos = 0;
         this.packetType = 0;
      } catch (IOException e) {
         throw e;
      } catch (Exception e) {
      }

   }

   private void sendBuffered(boolean flush) throws IOException {
      if (this.packetType == PACKET_TYPE_ATTENTION) {
         // An attention is a header-only packet, sent while another thread may be reading the
         // reply, so it goes out at once and no input is skipped or read here.
         this.out.write(new byte[]{PACKET_TYPE_ATTENTION, 1, 0, 8, 0, 0, 0, 0});
         this.out.flush();
         return;
      }
      this.in.skip((long)this.in.available());

      try {
         // packetType & 255 keeps the low 8 bits, and any exception from sendPacket reaches the
         // caller as an IOException carrying its toString text.
         this.sendPacket((byte)(this.packetType & 255), this.writeBuffer, 0, this.writePos);
      } catch (Exception e) {
         throw new IOException(e.toString());
      }
   }

   public void skipBytes(int count) throws TdsException, IOException {
      if (count < 0) {
         throw new IOException("[JTurbo Driver]: Invalid length " + count);
      }

      // Example: 10 bytes left in the body and count 25 leaves 15 to skip, the next packet is
      // loaded, and readPos ends at 15 in it, provided that body holds 15 bytes.
      int available = this.readLimit - this.readPos;
      while (available < count) {
         count -= available;
         this.fillReadBuffer();
         available = this.readLimit - this.readPos;
      }

      this.readPos += count;
   }

   public boolean hasPacketType() {
      return this.packetType != 0;
   }

   public void startPacket(int type) {
      // Moving writePos to 8 holds the header space and makes later writes overwrite anything
      // written but not sent before this call.
      this.packetType = type;
      this.writePos = HEADER_SIZE;
   }

   private void putByte(int index, byte value) {
      this.growBuffer(index + 1);
      this.writeBuffer[index] = value;
   }

   /**
    * High byte first at the given index, without moving writePos.
    */
   private void putShort(int index, short value) {
      this.growBuffer(index + 2);
      this.writeBuffer[index] = (byte)(value >> 8 & 255);
      this.writeBuffer[index + 1] = (byte)(value & 255);
   }

   /**
    * Makes room for size bytes in the write buffer, keeping what is in it; sendPacket splits the
    * buffer into packets.
    */
   private void growBuffer(int size) {
      // Grows to twice the length or to size, whichever is larger: a 1024-byte buffer asked for
      // 1025 becomes 2048, and asked for 5000 becomes 5000.
      if (size > this.writeBuffer.length) {
         this.writeBuffer = Arrays.copyOf(this.writeBuffer, Math.max(size, 2 * this.writeBuffer.length));
      }
   }

   private void writeIntBE(int value) throws IOException {
      // OutputStream.write(int) keeps only the low 8 bits, so these unmasked shifts send the four
      // bytes high first.
      this.out.write(value >> 24);
      this.out.write(value >> 16);
      this.out.write(value >> 8);
      this.out.write(value);
   }

   private void writeShortBE(short value) throws IOException {
      // Same low-8-bit rule: chunkSize 512 goes out as 02 00.
      this.out.write(value >> 8);
      this.out.write(value);
   }

   /**
    * Sends what was buffered since the packet was started, as resetPacket does.
    */
   public void flush() throws IOException {
      this.resetPacket();
   }
}
