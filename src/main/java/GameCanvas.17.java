import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Listener, Runnable
{
  public static int counter;
  private static short[] shortTable;
  private static short[] shortBuffer;
  private static short[] shortValues;
  private static int[][] intGrid;
  static boolean dirty;
  static boolean pending;
  static int state;
  private static Actor actor;
  static int step;
  static int ticks;
  static int timer;
  private static Image[] images;
  private static Image[] frames;
  private static Image[] icons;
  static final int[] fixedTable;
  static short[] shortList;
  private static short[] shortCache;
  static byte option;
  private static byte choice;
  private static byte setting;
  static int selection;
  private static AudioPlayer audioPlayer;
  private static String[] texts;
  private static long[] timestamps;
  public static Entity[] entities;
  static Piece[] pieces;
  private static boolean[] ready;
  private static byte[] keyState2;
  private static byte[] keyLatch;
  private static Hashtable cacheA;
  private static Hashtable cacheB;
  private static int keyCount=24;
  private static int angleSteps=256;
  private static Random random;
  private static int[] sineTable;
  private static int[] sqrtTable;
  private static int[] atanTable;
  private static int ANGLE_QUARTER=90*angleResolution/360;
  private static int ANGLE_HALF=180*angleResolution/360;
  private static int ANGLE_THREE_QUARTER=270*angleResolution/360;
  private static int ANGLE_FULL=360*angleResolution/360;
  private static String archiveName;
  private static InputStream inputStream;
  private static int archiveMode;
  private static byte[] archiveBytes;
  private static int archiveStart;
  private static int archivePos;
  private static short segmentEnd;
  private static int[] cursorTiles;
  private static short segmentCount;
  private static short[] segmentStarts;
  private static int segmentIndex;
  static int segmentFlag;
  private static boolean segmentPacked;
  private static byte[] skipBuffer;
  private static byte[][] stringTable;
  private static byte[] compressedData;
  private static int compressedLength;
  private static long rangeRange;
  private static long rangeCode;
  private static byte[] outputBuffer;
  private static int inputPos;
  private static short[] probabilities;
  private static int bytesRead=0;
  private static void setKeyState(boolean flag,int key,int state)
  {
    Integer wrapped=new Integer(key);
    Integer mapped;
    if ((mapped=(Integer)cacheA.get(wrapped))!=null)
    {
      cacheA.remove(wrapped);
    }
    cacheA.put(wrapped,new Integer(state));
  }
  protected final void keyReleased(int key)
  {
    byte idx=getKeyState(key);
    if (keyLatch==null)
    {
      return;
    }
    // A positive latch is negated on release, and a negative state is what isKeyJustReleased
    // reports.
    if (keyLatch[idx]>0)
    {
      keyLatch[idx]=(byte)(-keyLatch[idx]);
    }
  }
  private static byte getKeyState(int key)
  {
    Integer wrapped=new Integer(key);
    Integer mapped;
    if (cacheA==null)
    {
      return 0;
    }
    // cacheA mappings take precedence over cacheB. An unmapped key returns 0, the same index as
    // key 0.
    if ((mapped=(Integer)cacheA.get(wrapped))!=null)
    {
      return mapped.byteValue();
    }
    if ((mapped=(Integer)cacheB.get(wrapped))!=null)
    {
      return mapped.byteValue();
    }
    return 0;
  }
  public static void resetKeyStates()
  {
    if ((keyState2!=null)&&(keyLatch!=null))
    {
      for (int s=0;s<keyCount;++s)
      {
        keyState2[s]=0;
        keyLatch[s]=0;
      }
    }
  }
  private static void clearKeyState(int key)
  {
    keyState2[key]=0;
    keyLatch[key]=0;
  }
  public static boolean isKeyDown(int key)
  {
    if (keyState2[key]>0)
    {
      return true;
    }
    return false;
  }
  public static int findFirstPressedKey()
  {
    int key=keyCount;
    // The scan runs downward from keyCount-1, so this returns the highest index whose state is 1.
    do
    {
      if (--key<0)
      {
        return-1;
      }
    }
    while(keyState2[key]!=1);
    return key;
  }
  private static int findFirstReleasedKey()
  {
    int key=keyCount;
    do
    {
      if (--key<0)
      {
        return-1;
      }
    }
    while(keyState2[key]>=0);
    return key;
  }
  public static boolean isKeyJustPressed(int key)
  {
    if (keyState2[key]==1)
    {
      return true;
    }
    return false;
  }
  public static boolean isKeyJustReleased(int key)
  {
    if (keyState2[key]<0)
    {
      return true;
    }
    return false;
  }
  private static void loadLevel(String name,int param2,int param3)
  {
    openArchive(name);
    sineTable=(int[])readArchiveObject(0);
    sqrtTable=(int[])readArchiveObject(1);
    closeArchive();
  }
  /**
   Returns a random value from low (inclusive) to high (exclusive), or high when both are equal.
  */
  static int randomInRange(int low,int high)
  {
    if (high!=low)
    {
      int v;
      if ((v=random.nextInt())<0)
      {
        v=-v;
      }
      // For example, low 3 and high 7 give 3..6.
      return low+v%(high-low);
    }
    return high;
  }
  static int sinTable(int angle)
  {
    int b;
    if (angle<0)
    {
      angle=-angle;
    }
    // Masking with ANGLE_FULL-1 needs ANGLE_FULL to be a power of two. sineTable holds only the
    // first quadrant, ANGLE_QUARTER+1 entries, and the other quadrants mirror it.
    if ((b=(angle&ANGLE_FULL-1))<=ANGLE_QUARTER)
    {
      return sineTable[b];
    }
    if (b<ANGLE_HALF)
    {
      return-sineTable[ANGLE_HALF-b];
    }
    if (b<=ANGLE_THREE_QUARTER)
    {
      return-sineTable[b-ANGLE_HALF];
    }
    return sineTable[ANGLE_FULL-b];
  }
  /**
   * Returns cos/sin scaled by 256, or Integer.MAX_VALUE when the sine is 0.
   */
  private static int tanTable(int angle)
  {
    int sine;
    int cosine;
    if ((sine=sinTable(angle))==0)
    {
      return Integer.MAX_VALUE;
    }
    cosine=sinTable(ANGLE_QUARTER-angle);
    return(cosine<<8)/sine;
  }
  /**
   * This is a linear search for the first angle whose table value brackets tadd. With no match, it
   * falls back to a quarter or three-quarter bound when the range touches one, and otherwise
   * returns 0.
   */
  private static int findAngleIndex(int low,int high,int tadd)
  {
    for (int a=low;a<high;++a)
    {
      if ((tanTable(a)<=tadd)&&(tadd<tanTable(a+1)))
      {
        return a;
      }
    }
    if ((low!=ANGLE_QUARTER)&&(high!=ANGLE_QUARTER))
    {
      if ((low!=ANGLE_THREE_QUARTER)&&(high!=ANGLE_THREE_QUARTER))
      {
        return 0;
      }
      return ANGLE_THREE_QUARTER;
    }
    return ANGLE_QUARTER;
  }
  /**
   Returns the angle of the vector (x, y), building the lookup table on first use.
  */
  static int atan2Angle(int x,int y)
  {
    int ratio;
    int negX;
    int negY;
    if (atanTable==null)
    {
      atanTable=new int[angleSteps+1];
      for (int i=0;i<angleSteps+1;++i)
      {
        if (angleSteps>0)
        {
          if (i>0)
          {
            atanTable[i]=findAngleIndex(0,ANGLE_QUARTER,i*angleSteps/angleSteps);
          }
          else if (i==0)
          {
            atanTable[i]=0;
          }
          else
          {
            atanTable[i]=findAngleIndex(ANGLE_THREE_QUARTER,ANGLE_FULL,i*angleSteps/angleSteps);
          }
        }
        else if (angleSteps==0)
        {
          if (i>0)
          {
            atanTable[i]=ANGLE_QUARTER;
          }
          else if (i==0)
          {
            atanTable[i]=0;
          }
          else
          {
            atanTable[i]=ANGLE_THREE_QUARTER;
          }
        }
        else
        {
          if (i>0)
          {
            atanTable[i]=findAngleIndex(ANGLE_QUARTER,ANGLE_HALF,i*angleSteps/angleSteps);
          }
          else if (i==0)
          {
            atanTable[i]=ANGLE_HALF;
          }
          else
          {
            atanTable[i]=findAngleIndex(ANGLE_HALF,ANGLE_THREE_QUARTER,i*angleSteps/angleSteps);
          }
        }
      }
    }
    if (x==0)
    {
      if (y>0)
      {
        return ANGLE_QUARTER;
      }
      if (y==0)
      {
        return 0;
      }
      return ANGLE_THREE_QUARTER;
    }
    // Each octant divides the smaller component by the larger one, so the ratio stays within
    // 0..angleSteps. The table has angleSteps+1 entries, so x==y, a ratio of angleSteps, is a
    // valid index.
    if (x>0)
    {
      if (y>=0)
      {
        if (x>=y)
        {
          ratio=y*angleSteps/x;
          return atanTable[ratio];
        }
        ratio=x*angleSteps/y;
        return ANGLE_QUARTER-atanTable[ratio];
      }
      negY=-y;
      if (x>=negY)
      {
        ratio=negY*angleSteps/x;
        return ANGLE_FULL-atanTable[ratio];
      }
      ratio=x*angleSteps/negY;
      return ANGLE_THREE_QUARTER+atanTable[ratio];
    }
    negX=-x;
    if (y>=0)
    {
      if (negX>=y)
      {
        ratio=y*angleSteps/negX;
        return ANGLE_HALF-atanTable[ratio];
      }
      ratio=negX*angleSteps/y;
      return ANGLE_QUARTER+atanTable[ratio];
    }
    negY=-y;
    if (negX>=negY)
    {
      ratio=negY*angleSteps/negX;
      return ANGLE_HALF+atanTable[ratio];
    }
    ratio=negX*angleSteps/negY;
    return ANGLE_THREE_QUARTER-atanTable[ratio];
  }
  /**
   Integer square root, computed bit by bit.
  */
  static int isqrt(long value)
  {
    // The root is built from bit 15 down, so the result is exact only for values below 2^32. For
    // example, 10 takes 2 at bit 1, then 1 at bit 0, giving 3.
    long root=0;
    int i=15;
    long bit=1<<i;
    do
    {
      long rhs=((root<<1)+bit)<<(i--);
      if (value>=rhs)
      {
        root+=bit;
        value-=rhs;
      }
    }
    while((bit>>=1)>0);
    return (int)root;
  }
  /**
   Reads a segment, unpacking it with an LZMA decoder when it is stored packed.
  */
  private static byte[] loadSegment(int segment)
  {
    int size=seekSegment(segment);
    byte[] data=null;
    if (segmentPacked)
    {
      try
      {
        // The extra trailing byte is set to 0xFF before decoding, so the range decoder can read
        // one byte past the compressed data without leaving the array.
        byte[] packed=new byte[size+1];
        readFully(inputStream,packed,0,size);
        int outputSize=0;
        for (int i=0;i<4;++i)
        {
          // Bytes 5 to 8 of the LZMA header hold the low 32 bits of the unpacked size,
          // little-endian. The upper four bytes of the 8-byte size field are ignored.
          outputSize+=(packed[i+5]&0xff)<<(i<<3);
        }
        // properties byte: (pb * 5 + lp) * 9 + lc
        int props=packed[0]&0xff;
        int pbbits=props/45;
        int rest=props%45;
        int lpbits=rest/9;
        int lcbits=rest%9;
        // This is the LZMA probability table size. For example, lc=3, lp=0, pb=2 (props byte 93)
        // gives 1846+768*8 = 7990 entries.
        int probCount=1846+(768<<lcbits+lpbits);
        outputBuffer=new byte[outputSize];
        probabilities=new short[probCount];
        int probSize=probCount<<1;
        int total=1846+(768<<lcbits+lpbits);
        short[] probs=probabilities;
        int stateidx=0;
        int repidx=0;
        int prevbyte=0;
        int dist0=1;
        int dist1=1;
        int dist2=1;
        int dist3=1;
        int destlen=0;
        int posbits=(1<<pbbits)-1;
        int litbits=(1<<lpbits)-1;
        if (probSize>=total<<1)
        {
          for (int i=0;i<total;++i)
          {
            // 1024 is half of the 11-bit probability scale, so every context starts with no bias.
            probs[i]=1024;
          }
          compressedData=packed;
          compressedLength=packed.length;
          // Data starts at 13, after the props byte, the 4-byte dictionary size and the 8-byte
          // unpacked size.
          inputPos=13;
          rangeCode=0L;
          rangeRange=4294967295L;
          compressedData[compressedLength-1]=-1;
          for (int i=0;i<5;++i)
          {
            rangeCode=rangeCode<<8|(compressedData[inputPos++]&0xff);
          }
          while(destlen<outputSize)
          {
            int posState=destlen&posbits;
            if (decodeBit(0+(stateidx<<4)+posState)==0)
            {
              // Literal contexts are chosen by the low lp bits of the position and the top lc bits
              // of the previous byte, 768 probabilities each.
              int probidx=1846+768*(((destlen&litbits)<<lcbits)+((prevbyte&0xff)>>8-lcbits));
              // After a literal, the state falls back toward the literal states: 0-3 go to 0, 4-9
              // drop by 3, and 10-11 drop by 6.
              if (stateidx<4)
              {
                stateidx=0;
              }
              else if (stateidx<10)
              {
                stateidx-=3;
              }
              else
              {
                stateidx-=6;
              }
              // A literal right after a match is decoded against the byte at dist0. This continues
              // until its bits first differ from that byte, and then it goes on as a plain
              // literal.
              if (repidx!=0)
              {
                byte matchbyte=outputBuffer[destlen-dist0];
                int symbol=1;
                do
                {
                  int matchbit=matchbyte>>7&1;
                  matchbyte<<=1;
                  int bit=decodeBit(probidx+(matchbit+1<<8)+symbol);
                  symbol=symbol<<1|bit;
                  if (matchbit!=bit)
                  {
                    while(symbol<256)
                    {
                      symbol=symbol<<1|decodeBit(probidx+symbol);
                    }
                    break;
                  }
                }
                while(symbol<256);
                prevbyte=symbol&0xff;
                repidx=0;
              }
              else
              {
                int symbol=1;
                while((symbol=symbol<<1|decodeBit(probidx+symbol))<256)
                {
                }
                prevbyte=symbol&0xff;
              }
              outputBuffer[destlen++]=(byte)prevbyte;
              continue;
            }
            repidx=1;
            int len;
            if (decodeBit(stateidx+192)==1)
            {
              if (decodeBit(stateidx+204)==0)
              {
                // This is a short rep: a single byte copied from dist0, with no length decoded.
                if (decodeBit(240+(stateidx<<4)+posState)==0)
                {
                  stateidx=stateidx<7?9:11;
                  prevbyte=outputBuffer[destlen-dist0]&0xff;
                  outputBuffer[destlen++]=(byte)prevbyte;
                  continue;
                }
              }
              else
              {
                // Rep distances are rotated so the one used moves to dist0 and the rest keep their
                // order.
                int distheld;
                if (decodeBit(stateidx+216)==0)
                {
                  distheld=dist1;
                }
                else
                {
                  if (decodeBit(stateidx+228)==0)
                  {
                    distheld=dist2;
                  }
                  else
                  {
                    distheld=dist3;
                    dist3=dist2;
                  }
                  dist2=dist1;
                }
                dist1=dist0;
                dist0=distheld;
              }
              len=decodeDistance(1332,posState);
              stateidx=stateidx<7?8:11;
            }
            else
            {
              dist3=dist2;
              dist2=dist1;
              dist1=dist0;
              stateidx=stateidx<7?7:10;
              len=decodeDistance(818,posState);
              int slot;
              // The 6-bit distance slot uses one of four tables, picked by the decoded length
              // clamped to 3, which covers match lengths 2, 3, 4 and 5 or more.
              if ((slot=decodeBits(432+((len<4?len:3)<<6),6))>=4)
              {
                // Slots 4-13 add reverse-coded bits to a base. Higher slots take raw range bits
                // plus 4 reverse-coded align bits.
                int numbits=(slot>>1)-1;
                int base=(2|slot&1)<<numbits;
                if (slot<14)
                {
                  dist0=base+decodeDirectBits(base+688-slot-1,numbits);
                }
                else
                {
                  int count=numbits-4;
                  long range=rangeRange;
                  long code=rangeCode;
                  int direct=0;
                  for (int j=count;j>0;j--)
                  {
                    range>>=1;
                    direct<<=1;
                    if (code>=range)
                    {
                      code-=range;
                      direct|=1;
                    }
                    if (range<16777216L)
                    {
                      range<<=8;
                      code=code<<8|(compressedData[inputPos++]&0xff);
                    }
                  }
                  rangeRange=range;
                  rangeCode=code;
                  dist0=base+(direct<<4)+decodeDirectBits(802,4);
                }
              }
              else
              {
                dist0=slot;
              }
              // Stored distances are zero-based, and the copy loop uses them one-based.
              ++dist0;
            }
            // Decoded lengths 0-271 become match lengths 2-273.
            len+=2;
            do
            {
              prevbyte=outputBuffer[destlen-dist0]&0xff;
              outputBuffer[destlen++]=(byte)prevbyte;
            }
            while((--len>0)&&(destlen<outputSize));
          }
        }
        probabilities=null;
        compressedData=null;
        System.gc();
        // The packed read goes straight to the stream rather than through readArchiveFully, so the
        // position is advanced here.
        archivePos+=size;
        data=outputBuffer;
        outputBuffer=null;
      }
      catch (Exception e)
      {
      }
    }
    else
    {
      data=new byte[size];
      readArchiveFully(data,0,data.length);
    }
    return data;
  }
  /**
   * The current file holds len+1 little-endian 32-bit offsets, so entry i spans offset[i] to
   * offset[i+1]. The last file takes its count from segmentEnd.
   */
  private static void loadSegmentOffsets()
  {
    int len;
    if (segmentIndex==segmentCount-1)
    {
      len=segmentEnd-segmentStarts[segmentIndex];
    }
    else
    {
      len=segmentStarts[segmentIndex+1]-segmentStarts[segmentIndex];
    }
    cursorTiles=new int[len+1];
    for (int i=0;i<len+1;++i)
    {
      cursorTiles[i]=readArchiveByte()&0xff|(readArchiveByte()&0xff)<<8|((readArchiveByte()&0xff)<<16|(readArchiveByte()&0xff)<<24);
    }
  }
  /**
   Opens a segmented resource archive unless it is already open.
  */
  static final void openArchive(String name)
  {
    archiveMode=1;
    // A null name, or a different name, closes the current archive and rereads the header: end
    // index, file count, then each file's first entry index.
    if ((archiveName==null)||(name==null)||(name.compareTo(archiveName)!=0))
    {
      closeArchive();
      archiveName=name;
      archiveBytes=null;
      archiveStart=0;
      inputStream=openArchiveStream(archiveName);
      segmentEnd=(short)readArchiveShort();
      segmentStarts=new short[segmentCount=(short)readArchiveShort()];
      for (int i=0;i<segmentCount;++i)
      {
        segmentStarts[i]=(short)readArchiveShort();
      }
      segmentIndex=0;
      loadSegmentOffsets();
    }
  }
  private static InputStream openArchiveStream(String name)
  {
    InputStream in=null;
    if (archiveMode==3)
    {
      in=new ByteArrayInputStream(archiveBytes,archiveStart,archiveBytes.length-archiveStart);
    }
    else if (archiveMode!=2)
    {
      if (archiveMode==1)
      {
        // Resource names resolve against the String class, so a name without a leading slash is
        // looked up under java/lang.
        in="".getClass().getResourceAsStream(name);
      }
    }
    return in;
  }
  private static void closeArchive()
  {
    closeArchiveStream();
    if (archiveMode==3)
    {
      archiveBytes=null;
    }
    System.gc();
  }
  private static final void closeArchiveStream()
  {
    if (inputStream!=null)
    {
      try
      {
        inputStream.close();
      }
      catch (Exception e)
      {
      }
      inputStream=null;
    }
    // The position resets to 0 to match a freshly opened stream.
    archivePos=0;
  }
  /**
   * This finds the last archive file whose first entry is at or below segment. It positions the
   * stream at that entry, consumes the flag byte if present, and returns the remaining length.
   */
  private static int seekSegment(int segment)
  {
    int i;
    for (i=segmentCount-1;
         (i>=0)&&(segmentStarts[i]>segment);--i)
    {
    }
    if (segmentIndex!=i)
    {
      segmentIndex=i;
      closeArchive();
      if (segmentIndex==0)
      {
        String name=archiveName;
        // The name is cleared so that openArchive does not take its same-name shortcut and really
        // reopens and rereads the header.
        archiveName=null;
        openArchive(name);
      }
      else
      {
        inputStream=openArchiveStream(archiveName+"."+segmentIndex);
        loadSegmentOffsets();
      }
    }
    else if (inputStream==null)
    {
      if (segmentIndex==0)
      {
        String name=archiveName;
        archiveName=null;
        openArchive(name);
      }
      else
      {
        inputStream=openArchiveStream(archiveName+"."+segmentIndex);
      }
    }
    segment-=segmentStarts[segmentIndex];
    int offs=cursorTiles[segment];
    int segmentlen=cursorTiles[segment+1]-cursorTiles[segment];
    if (archivePos!=offs)
    {
      // Streams only move forward, so seeking backward reopens the file and skips from the start.
      if (archivePos>offs)
      {
        closeArchiveStream();
        if (segmentIndex==0)
        {
          inputStream=openArchiveStream(archiveName);
        }
        else
        {
          inputStream=openArchiveStream(archiveName+"."+segmentIndex);
        }
      }
      else
      {
        offs-=archivePos;
      }
      skipArchiveBytes(offs);
    }
    segmentPacked=false;
    if (segmentlen>0)
    {
      int flag;
      segmentFlag=(flag=readArchiveByte()&0xff);
      // A flag of 127 or more marks a packed entry; the amount above 127 is kept in segmentFlag.
      // An empty entry has no flag byte and counts as unpacked.
      if (flag>=127)
      {
        segmentFlag-=127;
        segmentPacked=true;
      }
      --segmentlen;
    }
    return segmentlen;
  }
  static final byte[] readChunk(int index)
  {
    return loadSegment(index);
  }
  private static void skipArchiveBytes(int amount)
  {
    if (amount==0)
    {
      return;
    }
    if (archiveMode==3)
    {
      // In mode 3, skip() bypasses readArchiveFully, so the position is counted here. Other modes
      // consume the bytes through a 256-byte scratch buffer.
      archivePos+=amount;
      try
      {
        while(amount>0)
        {
          amount=(int)(amount-inputStream.skip(amount));
        }
      }
      catch (Exception e)
      {
      }
      return;
    }
    if (skipBuffer==null)
    {
      skipBuffer=new byte[256];
    }
    while(amount>256)
    {
      readArchiveFully(skipBuffer,0,256);
      amount-=256;
    }
    if (amount>0)
    {
      readArchiveFully(skipBuffer,0,amount);
    }
  }
  private static int readArchiveByte()
  {
    int outint=0;
    try
    {
      outint=inputStream.read();
    }
    catch (Exception e)
    {
    }
    // The position advances even when read() returns -1 at end of stream.
    ++archivePos;
    return outint;
  }
  private static int readArchiveShort()
  {
    return readArchiveByte()&0xff|(readArchiveByte()&0xff)<<8;
  }
  private static int readArchiveFully(byte[] buffer,int fromindex,int charcount)
  {
    int j=charcount;
    int k=0;
    try
    {
      while(j>0)
      {
        int count=inputStream.read(buffer,k,j);
        j-=count;
        k+=count;
      }
    }
    catch (Exception e)
    {
    }
    archivePos+=charcount;
    return charcount;
  }
  private static Object readArchiveObject(int segment)
  {
    Object object;
    seekSegment(segment);
    bytesRead=0;
    if (segmentPacked)
    {
      byte[] unpacked=loadSegment(segment);
      ByteArrayInputStream bin=new ByteArrayInputStream(unpacked);
      object=readObject(bin);
    }
    else
    {
      object=readObject(inputStream);
      // readObject is read straight from the stream, so the bytes it reports are added to keep
      // archivePos in step.
      archivePos+=bytesRead;
    }
    return object;
  }
  private static void loadStringTable(String name)
  {
    if (stringTable==null)
    {
      // The string file is read on a temporary stream, and the archive stream is restored
      // afterwards. The table loads only once.
      InputStream previous=inputStream;
      inputStream=openArchiveStream(name);
      // The count and each size are single bytes, so at most 255 strings of at most 255 bytes
      // each.
      int count=readArchiveByte();
      stringTable=new byte[count][];
      for (int i=0;i<count;++i)
      {
        int size=readArchiveByte();
        stringTable[i]=new byte[size];
        readArchiveFully(stringTable[i],0,size);
      }
      try
      {
        inputStream.close();
      }
      catch (Exception e)
      {
      }
      inputStream=previous;
    }
  }
  static String getString(int index)
  {
    // An index past the table gives an empty string instead of an exception.
    if (index>=stringTable.length)
    {
      return"";
    }
    try
    {
      return new String(stringTable[index],"UTF-8");
    }
    catch (Exception e)
    {
      return"";
    }
  }
  /**
   Range decoder: decodes one bit with the adaptive probability at probidx.
  */
  private static int decodeBit(int probidx)
  {
    // Probabilities are 11-bit. A 0 moves p up by 1/32 of the gap to 2048, and a 1 moves it down
    // by p/32.
    long oldbound=(rangeRange>>11)*probabilities[probidx];
    if (rangeCode<oldbound)
    {
      rangeRange=oldbound;
      probabilities[probidx]+=(2048-probabilities[probidx])>>5;
      // The range is kept at or above 2^24 by shifting in one byte whenever it drops below that.
      if (rangeRange<16777216L)
      {
        rangeCode=rangeCode<<8|(compressedData[inputPos++]&0xff);
        rangeRange<<=8;
      }
      return 0;
    }
    rangeRange-=oldbound;
    rangeCode-=oldbound;
    probabilities[probidx]-=probabilities[probidx]>>5;
    if (rangeRange<16777216L)
    {
      rangeCode=rangeCode<<8|(compressedData[inputPos++]&0xff);
      rangeRange<<=8;
    }
    return 1;
  }
  /**
   * This decodes a bit tree most significant bit first. For 3 bits, i runs 1..15, which touches
   * probidx+1..probidx+7 and returns 0..7.
   */
  private static int decodeBits(int probidx,int fxpoint)
  {
    int i=1;
    for (int j=fxpoint;j>0;j--)
    {
      i=(i<<1)+decodeBit(probidx+i);
    }
    return i-(1<<fxpoint);
  }
  /**
   * This decodes a match length with two choice bits. The result is 0-7 from a per-posState low
   * tree, 8-15 from a mid tree, or 16-271 from a shared 8-bit tree.
   */
  private static int decodeDistance(int probidx,int totalbits)
  {
    if (decodeBit(probidx)==0)
    {
      return decodeBits(probidx+2+(totalbits<<3),3);
    }
    if (decodeBit(probidx+1)==0)
    {
      return 8+decodeBits(probidx+130+(totalbits<<3),3);
    }
    return 16+decodeBits(probidx+258,8);
  }
  /**
   Decodes totalbits bits, least significant first.
  */
  private static int decodeDirectBits(int probidx,int totalbits)
  {
    int index=1;
    int out=0;
    for (int j=0;j<totalbits;j++)
    {
      int bit=decodeBit(probidx+index);
      index=(index<<1)+bit;
      out|=bit<<j;
    }
    return out;
  }
}
