/*
 * Models a 64K address space held in the memory array: reads below 0x8000 cost romWaitStates and
 * the rest cost ramWaitStates, the 0x5c00–0x5fff window is passed to the CrtController for both
 * reads and writes, and writes elsewhere are kept, dropped or gated by the bank flags. The
 * constructor builds the contents first, then calls saveSnapshot, setWaitStates and reset.
 * getTable and getNames return parallel arrays describing the viewable regions. findIn and
 * matchRange read or write the region whose id appears in the first column of a table row.
 */
package hal8999.m80.memory;

import hal8999.chip.base.EmulatorHost;
import hal8999.panel.Config;
import hal8999.m80.crt.CrtController;

import java.util.Arrays;

public final class Mitec85aMemory extends Mitec85aBaseMemory 
{ public Mitec85aMemory(Config config,int waitmode,int[] data,CrtController crtc)
 { super(data);
   loadImages(config);
   setupBanks(config);
   expansion=crtc;
   // Fills 0x2000–0x2fff and 0x3000–0x3fff from config entries 9 and 10.
   loadRegion("BIOS[R_BS]",memory,0x2000,0x1000,config.entries[9],config.offsets[9]);
   loadRegion("BIOS[USR3]",memory,0x3000,0x1000,config.entries[10],config.offsets[10]);
   for(int addr=0x400;addr<0x800;addr++) memory[addr]=0xff;
   // When bank3Ram is true this loop starts at 0x2000 and runs zero times, so 0x1800–0x1fff keeps
   // its loaded contents.
   for(int addr=(bank3Ram?0x2000:0x1800);addr<0x2000;addr++) memory[addr]=0xff;
   for(int addr=0x4000;addr<0x5c00;addr++) memory[addr]=0xff;
   for(int addr=0x6000;addr<0x7f00;addr++) memory[addr]=0xff;
   for(int addr=0xa000;addr<0x10000;addr++) memory[addr]=0xff;
   // Runs after the 0xff fills so the snapshot holds the finished image.
   saveSnapshot();
   setWaitStates(waitmode);
   reset(true);
 }

 protected final int transform(int addr)
 { if (addr<0x8000)
   { waitCycles=waitCycles+romWaitStates;
     if(addr>=0x5c00&&addr<0x6000) return expansion.read(addr);
     else return memory[addr];
   }
   else
   { waitCycles=waitCycles+ramWaitStates;
     return memory[addr];
   }
 }

 protected final int read(int addr)
 { if (addr<0x8000)
   { waitCycles=waitCycles+romWaitStates;
     if(addr>=0x5c00&&addr<0x6000) return expansion.read(addr);
     else return memory[addr];
   }
   else
   { waitCycles=waitCycles+ramWaitStates;
     return memory[addr];
   }
 }

 /**
  * Every write is charged ramWaitStates wherever it lands. Addresses 0x0000–0x07ff, 0x2000–0x5bff,
  * 0x6000–0x7eff and anything at or above 0xa000 are dropped.
  */
 protected final void write(int addr,int data)
 { waitCycles=waitCycles+ramWaitStates;
   if(addr<0x800)
   { return;
   }
   else if(addr<0x1000)
   { if(bank1Ram) memory[addr]=data;
     return;
   }
   else if(addr<0x1800)
   { if(bank2Ram) memory[addr]=data;
     return;
   }
   else if(addr<0x2000)
   { if(bank3Ram) memory[addr]=data;
     return;
   }
   else if(addr<0x5c00)
   { return;
   }
   else if(addr<0x6000)
   { expansion.writeMemory(addr,data);
     return;
   }
   else if(addr<0x7f00)
   { return;
   }
   else if(addr<0xa000)
   { memory[addr]=data;
     return;
   }
 }

 /**
  * A range running past the end of memory makes System.arraycopy throw.
  */
 public final int[] getSlice(int from,int size)
 { int buffer[]=EmulatorHost.allocate(from,size);
   System.arraycopy(memory,from,buffer,0,size);
   return buffer;
 }

 /**
  * Each row holds an id that findIn and matchRange switch on, a length in words, and a 1/0 flag.
  * Rows 2 and 3 get 0 only when their bank is neither RAM nor non-blank.
  */
 public final int[][] getTable()
 { return new int[][]
   { {0,0x10000,1},                                         // 00:Current Map
     {2,0x400,1},                                           // 01:MONITOR ROM + [USR0]
     {4,0x800,(bank1Ram||!bank1Blank)?1:0},                 // 02:RAM or [USR1]
     {5,0x800,(bank2Ram||!bank2Blank)?1:0},                 // 03:RAM or [USR2]
     {6,0x800,bank3Ram?1:0},                                // 04:RAM
     {7,0x100,1},
     {8,0x2000,1},
     {10,0x2000,1},
     {9,0x200,1}
   };
 }

 public final String[] getNames()
 { return new String[]
   { "MITEC-85A : Current Map",
     "MITEC-85A : MONITOR ROM + [USR0]",
     (new StringBuffer("MITEC-85A : BANK #1 - R")).append(bank1Ram?"AM":"OM[USR1]").toString(),
     (new StringBuffer("MITEC-85A : BANK #2 - R")).append(bank2Ram?"AM":"OM[USR2]").toString(),
     "MITEC-85A : BANK #3 - RAM",
     "MITEC-85A : RAM",
     "BS Board : 4K BASIC ROM + [USR3]",
     "BS Board : RAM",
     "BS Board : VRAM"
   };
 }

 /**
  * Returns the region's base address. For example, id 4 with a 0x800-word buffer copies
  * 0x0800–0x0fff and returns 0x800. Unknown ids fill the buffer with 0xa5 and return 0.
  */
 public final int findIn(int[] buffer,int id)
 { switch(id)
   { case 0:return readAll(buffer);
     case 2:System.arraycopy(memory,0,buffer,0,buffer.length);return 0;
     case 4:System.arraycopy(memory,0x800,buffer,0,buffer.length);return 0x800;
     case 5:System.arraycopy(memory,0x1000,buffer,0,buffer.length);return 0x1000;
     case 6:System.arraycopy(memory,0x1800,buffer,0,buffer.length);return 0x1800;
     case 7:System.arraycopy(memory,0x7f00,buffer,0,buffer.length);return 0x7f00;
     case 8:System.arraycopy(memory,0x2000,buffer,0,buffer.length);return 0x2000;
     case 9:System.arraycopy(memory,0x5c00,buffer,0,buffer.length);return 0x5c00;
     case 10:System.arraycopy(memory,0x8000,buffer,0,buffer.length);return 0x8000;
   }
   java.util.Arrays.fill(buffer,0xa5);
   return 0;
 }
 

 /**
  * The same offset indexes both the buffer and the region, so id 5 at offset 0x10 lands at 0x1010.
  * Unknown ids change nothing.
  */
 public final boolean matchRange(int id,int[] buffer,int offset,int length)
 { switch(id)
   { case 0:return writeRange(buffer,offset,length);
     case 2:System.arraycopy(buffer,offset,memory,offset,length);break;
     case 4:System.arraycopy(buffer,offset,memory,offset+0x800,length);break;
     case 5:System.arraycopy(buffer,offset,memory,offset+0x1000,length);break;
     case 6:System.arraycopy(buffer,offset,memory,offset+0x1800,length);break;
     case 7:System.arraycopy(buffer,offset,memory,offset+0x7f00,length);break;
     case 8:System.arraycopy(buffer,offset,memory,offset+0x2000,length);break;
     case 9:System.arraycopy(buffer,offset,memory,offset+0x5c00,length);break;
     case 10:System.arraycopy(buffer,offset,memory,offset+0x8000,length);break;
   }
   return false;
 }

 /**
  * Walks the map in ascending segments, passing each segment's upper bound to copyBlock. The count
  * it returns is subtracted from length and added to offset, and the walk stops at zero. Segments
  * given null arrays are the ones write drops. 0x0800–0x1fff is copied whatever the bank flags
  * say.
  */
 protected final boolean writeRange(int[] buffer,int offset,int length)
 { if(offset<0x400)
   { int len=copyBlock(buffer,offset,0x400,memory,offset,length);
     if((length=length-len)==0) return false;else offset=offset+len;
   }
   if(offset<0x800)
   { int len=copyBlock(null,offset,0x800,null,offset,length);
     if((length=length-len)==0) return false;else offset=offset+len;
   }
   if(offset<0x2000)
   { int len=copyBlock(buffer,offset,0x2000,memory,offset,length);
     if((length=length-len)==0) return false;else offset=offset+len;
   }
   if(offset<0x4000)
   { int len=copyBlock(buffer,offset,0x4000,memory,offset,length);
     if((length=length-len)==0) return false;else offset=offset+len;
   }
   if(offset<0x5c00)
   { int len=copyBlock(null,offset,0x5c00,null,offset,length);
     if((length=length-len)==0) return false;else offset=offset+len;
   }
   if(offset<0x6000)
   { int len=copyBlock(buffer,offset,0x6000,memory,offset,length);
     if((length=length-len)==0) return false;else offset=offset+len;
   }
   if(offset<0x7f00)
   { int len=copyBlock(null,offset,0x7f00,null,offset,length);
     if((length=length-len)==0) return false;else offset=offset+len;
   }
   if(offset<0xa000)
   { int len=copyBlock(buffer,offset,0xa000,memory,offset,length);
     if((length=length-len)==0) return false;else offset=offset+len;
   }
   return false;
 }

 private CrtController expansion;
}
