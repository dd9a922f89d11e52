/*
 * Models the MP-80 64K address space in the memory array: reads below 0x8000 cost romWaitStates
 * and the rest ramWaitStates, the 0x5c00–0x5fff window goes to the CrtController, and only
 * 0x0200–0x09ff and 0x8000–0x9fff accept writes into memory. The constructor loads images and
 * BIOS, fills unpopulated ranges with 0xff, then snapshots, sets wait states and resets, in that
 * order. getTable and getNames are parallel arrays of viewable regions, and findIn and matchRange
 * copy a region out or in by table id.
 */
package hal8999.m80.memory;

import hal8999.chip.base.EmulatorHost;
import hal8999.panel.Config;
import hal8999.m80.crt.CrtController;

import java.util.Arrays;

public final class Mp80Memory extends Mp80BaseMemory 
{ public Mp80Memory(Config config,int waitmode,int[] data,CrtController crtc)
 { super(data);
   loadImages(config);
   loadBios(config);
   expansion=crtc;
   loadRegion("BIOS[R_BS]",memory,0x2000,0x1000,config.entries[9],config.offsets[9]);
   loadRegion("BIOS[USR3]",memory,0x3000,0x1000,config.entries[10],config.offsets[10]);
   // Unpopulated ranges read back as 0xff; these fills come before saveSnapshot so the snapshot
   // includes them.
   for(int addr=0xa00;addr<0x2000;addr++) memory[addr]=0xff;
   for(int addr=0x4000;addr<0x5c00;addr++) memory[addr]=0xff;
   for(int addr=0x6000;addr<0x8000;addr++) memory[addr]=0xff;
   for(int addr=0xa000;addr<0x10000;addr++) memory[addr]=0xff;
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
  * Every write costs ramWaitStates, even when it is dropped, as it is for 0x0000–0x01ff,
  * 0x0a00–0x5bff, 0x6000–0x7fff and addresses at or above 0xa000.
  */
 protected final void write(int addr,int data)
 { waitCycles=waitCycles+ramWaitStates;
   if(addr<0x200)
   { return;
   }
   else if(addr<0xa00)
   { memory[addr]=data;
     return;
   }
   else if(addr<0x5c00)
   { return;
   }
   else if(addr<0x6000)
   { expansion.writeMemory(addr,data);
     return;
   }
   else if(addr<0x8000)
   { return;
   }
   else if(addr<0xa000)
   { memory[addr]=data;
     return;
   }
 }

 public final int[] getSlice(int from,int size)
 { int[] buffer=EmulatorHost.allocate(from,size);
   System.arraycopy(memory,from,buffer,0,size);
   return buffer;
 }

 /**
  * Rows are {id, length in words, flag}; the ids are the cases findIn and matchRange accept, and
  * getNames gives one label per row in the same order.
  */
 public final int[][] getTable()
 { return new int[][]
   { {0,0x10000,1},
     {2,0x200,1},
     {7,0x800,1},
     {8,0x2000,1},
     {10,0x2000,1},
     {9,0x200,1}
   };
 }

 public final String[] getNames()
 { return new String[]
   { "MP-80 : Current Map",
     "MP-80 : MONITOR ROM",
     "MP-80 : RAM",
     "BS Board : 4K BASIC ROM + [USR3]",
     "BS Board : RAM",
     "BS Board : VRAM"
   };
 }

 /**
  * Copies buffer.length words from the region base and returns that base. For example, id 7 with a
  * 0x800-word buffer copies 0x0200–0x09ff and returns 0x200. Unknown ids fill the buffer with 0xa5
  * and return 0.
  */
 public final int findIn(int[] buffer,int id)
 { switch(id)
   { case 0:return readAll(buffer);
     case 2:System.arraycopy(memory,0,buffer,0,buffer.length);return 0;
     case 7:System.arraycopy(memory,0x200,buffer,0,buffer.length);return 0x200;
     case 8:System.arraycopy(memory,0x2000,buffer,0,buffer.length);return 0x2000;
     case 9:System.arraycopy(memory,0x5c00,buffer,0,buffer.length);return 0x5c00;
     case 10:System.arraycopy(memory,0x8000,buffer,0,buffer.length);return 0x8000;
   }
   Arrays.fill(buffer,0xa5);
   return 0;
 }
 
 /**
  * Reads the whole map straight from the array from address 0, so the CRT window shows memory's
  * own contents rather than expansion.read results.
  */
 protected final int readAll(int[] buffer)
 { System.arraycopy(memory,0,buffer,0,buffer.length);return 0;
 }

 /**
  * The same offset indexes both the buffer and the region, so id 8 at offset 0x100 writes from
  * 0x2100. Ids without a case change nothing and return false.
  */
 public final boolean matchRange(int id,int[] buffer,int offset,int length)
 { switch(id)
   { case 0:return writeRange(buffer,offset,length);
     case 2:System.arraycopy(buffer,offset,memory,offset,length);break;
     case 7:System.arraycopy(buffer,offset,memory,offset+0x200,length);break;
     case 8:System.arraycopy(buffer,offset,memory,offset+0x2000,length);break;
     case 9:System.arraycopy(buffer,offset,memory,offset+0x5c00,length);break;
     case 10:System.arraycopy(buffer,offset,memory,offset+0x8000,length);break;
   }
   return false;
 }

 /**
  * Splits the range at each map boundary, and copyBlock reports how many words it consumed in each
  * segment. Segments with null arrays (0x0a00–0x1fff, 0x4000–0x5bff, 0x6000–0x7fff) mirror the
  * ranges write ignores. Nothing at or above 0xa000 is copied.
  */
 protected final boolean writeRange(int[] buffer,int offset,int length)
 { if(offset<0xa00)
   { int len=copyBlock(buffer,offset,0xa00,memory,offset,length);
     if((length=length-len)==0) return false;else offset=offset+len;
   }
   if(offset<0x2000)
   { int len=copyBlock(null,offset,0x2000,null,offset,length);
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
   if(offset<0x8000)
   { int len=copyBlock(null,offset,0x8000,null,offset,length);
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
