/*
 * Models the MP-85 64K address space in the memory array, with sw1Ram and sw2Ram deciding whether
 * 0x1000–0x17ff and 0x1800–0x1fff accept writes. Reads below 0x8000 cost romWaitStates and the
 * rest ramWaitStates. Both reads and writes in 0x5c00–0x5fff go to the CrtController, and only
 * 0x7c00–0x9fff is otherwise always writable. The constructor completes all loading and 0xff
 * filling before saveSnapshot, then sets wait states and resets. getTable and getNames describe
 * the same regions row for row, and findIn and matchRange move data by table id.
 */
package hal8999.m80.memory;

import hal8999.chip.base.EmulatorHost;
import hal8999.panel.Config;
import hal8999.m80.crt.CrtController;

import java.util.Arrays;

public final class Mp85Memory extends Mp85BaseMemory 
{ public Mp85Memory(Config config,int waitmode,int[] data,CrtController crtc)
 { super(data);
   loadImages(config);
   loadMonitorRoms(config);
   expansion=crtc;
   loadRegion("BIOS[R_BS]",memory,0x2000,0x1000,config.entries[9],config.offsets[9]);
   loadRegion("BIOS[USR3]",memory,0x3000,0x1000,config.entries[10],config.offsets[10]);
   // Unpopulated ranges read back as 0xff. 0x0000–0x3fff is left as the images and monitor ROMs
   // loaded it.
   for(int addr=0x4000;addr<0x5c00;addr++) memory[addr]=0xff;
   for(int addr=0x6000;addr<0x7c00;addr++) memory[addr]=0xff;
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

 /**
  * The wait count is updated before the value is returned, including for reads served by the CRT
  * controller.
  */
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
  * Writes below 0x1000, in 0x2000–0x5bff and 0x6000–0x7bff, or at or above 0xa000 are ignored but
  * still charged ramWaitStates.
  */
 protected final void write(int addr,int data)
 { waitCycles=waitCycles+ramWaitStates;
   if(addr<0x1000)
   { return;
   }
   else if(addr<0x1800)
   { if(sw1Ram) memory[addr]=data;
     return;
   }
   else if(addr<0x2000)
   { if(sw2Ram) memory[addr]=data;
     return;
   }
   else if(addr<0x5c00)
   { return;
   }
   else if(addr<0x6000)
   { expansion.writeMemory(addr,data);
     return;
   }
   else if(addr<0x7c00)
   { return;
   }
   else if(addr<0xa000)
   { memory[addr]=data;
     return;
   }
 }

 public final int[] getSlice(int from,int size)
 { int buffer[]=EmulatorHost.allocate(from,size);
   System.arraycopy(memory,from,buffer,0,size);
   return buffer;
 }

 /**
  * The ids in the first column are the cases findIn and matchRange handle. Row 4 (id 7) covers
  * 0x400 words from 0x7c00.
  */
 public final int[][] getTable()
 { return new int[][]
   { {0,0x10000,1},
     {2,0x1000,1},
     {4,0x800,1},
     {5,0x800,1},
     {7,0x400,1},
     {8,0x2000,1},
     {10,0x2000,1},
     {9,0x200,1}
   };
 }

 public final String[] getNames()
 { return new String[]
   { "MP-85 : Current Map",
     "MP-85 : MONITOR ROM",
     (new StringBuffer("MP-85 : SW1(4K~)")).append(sw1Ram?"RAM":"ROM[USR1]").toString(),
     (new StringBuffer("MP-85 : SW2(6K~)")).append(sw2Ram?"RAM":"ROM[USR2]").toString(),
     "MP-85 : RAM",
     "BS Board : 4K BASIC ROM + [USR3]",
     "BS Board : RAM",
     "BS Board : VRAM"
   };
 }

 /**
  * Returns the region base. For example, id 5 with a 0x800-word buffer copies 0x1800–0x1fff and
  * returns 0x1800. Unknown ids yield a buffer of 0xa5 and a return of 0.
  */
 public final int findIn(int[] buffer,int id)
 { switch(id)
   { case 0:return readAll(buffer);
     case 2:System.arraycopy(memory,0,buffer,0,buffer.length);return 0;
     case 4:System.arraycopy(memory,0x1000,buffer,0,buffer.length);return 0x1000;
     case 5:System.arraycopy(memory,0x1800,buffer,0,buffer.length);return 0x1800;
     case 7:System.arraycopy(memory,0x7c00,buffer,0,buffer.length);return 0x7c00;
     case 8:System.arraycopy(memory,0x2000,buffer,0,buffer.length);return 0x2000;
     case 9:System.arraycopy(memory,0x5c00,buffer,0,buffer.length);return 0x5c00;
     case 10:System.arraycopy(memory,0x8000,buffer,0,buffer.length);return 0x8000;
   }
   java.util.Arrays.fill(buffer,0xa5);
   return 0;
 }
 
 /**
  * The offset is applied to both arrays, so id 4 at offset 0x20 writes from 0x1020. Ids without a
  * case leave memory untouched.
  */
 public final boolean matchRange(int id,int[] buffer,int offset,int length)
 { switch(id)
   { case 0:return writeRange(buffer,offset,length);
     case 2:System.arraycopy(buffer,offset,memory,offset,length);break;
     case 4:System.arraycopy(buffer,offset,memory,offset+0x1000,length);break;
     case 5:System.arraycopy(buffer,offset,memory,offset+0x1800,length);break;
     case 7:System.arraycopy(buffer,offset,memory,offset+0x7c00,length);break;
     case 8:System.arraycopy(buffer,offset,memory,offset+0x2000,length);break;
     case 9:System.arraycopy(buffer,offset,memory,offset+0x5c00,length);break;
     case 10:System.arraycopy(buffer,offset,memory,offset+0x8000,length);break;
   }
   return false;
 }

 /**
  * The first segment copies all of 0x0000–0x3fff, including the switch banks, whatever sw1Ram and
  * sw2Ram say. Null segments cover the ranges write drops, and after each segment the consumed
  * count moves offset forward until length is zero.
  */
 protected final boolean writeRange(int[] buffer,int offset,int length)
 { if(offset<0x4000)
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
   if(offset<0x7c00)
   { int len=copyBlock(null,offset,0x7c00,null,offset,length);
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
