/*
 * Models the MP-85mkII address space as ROM in 0x0000–0x7fff and RAM in 0x8000–0xffff of the
 * memory array, with the 0x5c00–0x5fff window read and written through the CrtController. Reads
 * cost romWaitStates or ramWaitStates by half, and writes always cost ramWaitStates. The
 * constructor assembles the ROM images, then calls saveSnapshot, setWaitStates and reset in that
 * order. getTable and getNames list the regions row for row, and findIn and matchRange copy a
 * region by table id.
 */
package hal8999.m80.memory;

import hal8999.chip.base.EmulatorHost;
import hal8999.panel.Config;
import hal8999.m80.crt.CrtController;

import java.util.Arrays;

public final class Mp85mkIIMemory extends Mp85mkIIBaseMemory 
{ public Mp85mkIIMemory(Config config,int waitmode,int[] data,CrtController crtc)
 { super(data);
   loadImages(config);
   // Saves 0x400 words at 0x5c00 before setupBios and restores them after it, so the window keeps
   // what loadImages put there.
   int buffer[]=new int[0x400];
   System.arraycopy(memory,0x5c00,buffer,0,buffer.length);
   setupBios(config);
   System.arraycopy(buffer,0,memory,0x5c00,buffer.length);
   expansion=crtc;
   loadRegion("BIOS[R_BS]",memory,0x2000,0x1000,config.entries[9],config.offsets[9]);
   loadRegion("BIOS[USR3]",memory,0x3000,0x1000,config.entries[10],config.offsets[10]);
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
  * Below 0x8000 only the CRT window takes writes. Every address from 0x8000 up is stored.
  */
 protected final void write(int addr,int data)
 { waitCycles=waitCycles+ramWaitStates;
   if(addr<0x5c00)
   { return;
   }
   else if(addr<0x6000)
   { expansion.writeMemory(addr,data);
     return;
   }
   else if(addr<0x8000)
   { return;
   }
   else
   { memory[addr]=data;
     return;
   }
 }

 public final int[] getSlice(int from,int size)
 { int buffer[]=EmulatorHost.allocate(from,size);
   System.arraycopy(memory,from,buffer,0,size);
   return buffer;
 }

 public final int[][] getTable()
 { return new int[][]
   { {0,0x10000,1},                                         // 00:Current Map
     {2,0x8000,1},                                          // 01:ROM
     {7,0x8000,1},                                          // 02:RAM
     {9,0x200,1}                                            // 03:BS:VRAM
   };
 }

 public final String[] getNames()
 { return new String[]
   { "MP-85mkII : Current Map",
     "MP-85mkII : ROM",
     "MP-85mkII : RAM",
     "BS Board : VRAM"
   };
 }

 /**
  * Returns the region base. For example, id 9 with a 0x200-word buffer copies 0x5c00–0x5dff and
  * returns 0x5c00. Unknown ids fill the buffer with 0xa5 and return 0.
  */
 public final int findIn(int[] buffer,int id)
 { switch(id)
   { case 0:return readAll(buffer);
     case 2:System.arraycopy(memory,0,buffer,0,buffer.length);return 0;
     case 7:System.arraycopy(memory,0x8000,buffer,0,buffer.length);return 0x8000;
     case 9:System.arraycopy(memory,0x5c00,buffer,0,buffer.length);return 0x5c00;
   }
   java.util.Arrays.fill(buffer,0xa5);
   return 0;
 }
 
 /**
  * buffer[offset] goes to base+offset, so id 7 at offset 4 writes 0x8004. Ids without a case
  * change nothing.
  */
 public final boolean matchRange(int id,int[] buffer,int offset,int length)
 { switch(id)
   { case 0:return writeRange(buffer,offset,length);
     case 2:System.arraycopy(buffer,offset,memory,offset,length);break;
     case 7:System.arraycopy(buffer,offset,memory,offset+0x8000,length);break;
     case 9:System.arraycopy(buffer,offset,memory,offset+0x5c00,length);break;
   }
   return false;
 }

 /**
  * Unlike write, both lower segments copy into memory, so ROM and the window array can be edited
  * here. After them, one arraycopy moves whatever length remains from the current offset upward.
  */
 protected final boolean writeRange(int[] buffer,int offset,int length)
 { if(offset<0x5c00)
   { int len=copyBlock(buffer,offset,0x5c00,memory,offset,length);
     if((length=length-len)==0) return false;else offset=offset+len;
   }
   if(offset<0x6000)
   { int len=copyBlock(buffer,offset,0x6000,memory,offset,length);
     if((length=length-len)==0) return false;else offset=offset+len;
   }
   System.arraycopy(buffer,offset,memory,offset,length);
   return false;
 }

 private CrtController expansion;
}
