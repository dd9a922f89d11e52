/*
 * Models a 4K memory block mirrored across 64K: read, write and transform mask the address with
 * 0x0FFF, the first 0x200 bytes are ROM charged at the ROM rate, and 0x200-0x9FF is writable RAM.
 * The class also serves as the base for the other maps, supplying image and INIT loading, the
 * power-on snapshot, wait-state accounting and the hex/bin conversions. Every access adds to
 * waitCycles, which keeps growing until takeWaitCycles or reset clears it.
 */
package hal8999.m80.memory;

import hal8999.core.EmulatorConsole;
import hal8999.chip.base.Channel;
import hal8999.chip.base.EmulatorHost;
import hal8999.core.chip.base.HexDumper;
import hal8999.core.format.BinFormat80;
import hal8999.core.format.HexFormat80;
import hal8999.core.format.IoFormat;
import hal8999.panel.Config;
import hal8999.terminal.AppUtil;

import java.io.File;
import java.util.Arrays;

public class Mp80BaseMemory extends Channel implements EmulatorConsole
{
	int[] memory;																// memory structure
	private int[] snapshot;                                                     // 64K copy restored on power reset
	/**
	 * Per-access charges are 0 or 64, set by setWaitStates; waitCycles is the running total.
	 */
	int ramWaitStates, romWaitStates, waitCycles;
	protected IoFormat hexIo, binIo;
	/**
	 * Order matters: images, then BIOS over them, then the 0xFF fill, and only then the snapshot
	 * that reset(true) restores.
	 */
	public Mp80BaseMemory( Config cfg, int ctrl, int[] data ) {
		this( data );
		loadImages( cfg );
		loadBios( cfg );
		// Offsets 0x0A00-0x0FFF are neither ROM nor writable, so they read as 0xFF.
		for ( int i=0x0A00; i<0x1000; i++ ) memory[i] = 0xFF;
		saveSnapshot();
		setWaitStates( ctrl );
		reset( true );
	}
	/**
	 * Only binds the array, so subclasses can run their own load sequence.
	 */
	Mp80BaseMemory( int[] data ) {
		memory = data;
	}
	/**
	 * Loads the whole 64K base image, overlays a bit pattern on it, then copies INIT files into 1K
	 * pages; callers load ROM regions afterwards so those overwrite this content.
	 */
	final void loadImages( Config cfg ) {
		loadRegion( null, memory, 0, 0x10000, cfg.entries[2], cfg.offsets[2] );
		// mix a fixed bit pattern into the image, alternating every 128 bytes
		final int[] masks = { 0x55, 0x5A, 0xA5, 0xAA };
		// Starts with 105 at even and 150 at odd addresses; XOR with 0xFF swaps them (105^0xFF =
		// 150) after each 128-byte run.
		int even=105, odd=150, vec, inv, end, n=0;
		while ( n<0x10000 ) {
			// Bits 8-9 of n pick the mask, so it changes every 256 bytes and cycles every 1K; for
			// example, n = 0x100 gives 0x5A and inv 0xA5.
			vec = masks[ (n&0x300)>>>8 ];
			inv = vec^0xFF;
			for ( end=n+128; n<end; n+=2 ) {
				memory[n]   = even|(memory[n]&vec);   
				memory[n+1] = odd|(memory[n+1]&inv);
			}
			even^=0xFF; odd^=0xFF;
		}
		// load the INIT files into 1K pages, one slot per page
		// Slot i maps to page i<<10, so o must be at least as long as f.
		final String itype = "INIT"; final String[] f=cfg.initNames; final long[] o=cfg.initValues; int size, pages, i;
		if ( f != null ) for ( i=0;i<f.length;i++ ) if ( f[i]!=null ) {
			// A file shorter than its offset is skipped; an exactly equal length gives size 0.
			if ( (size=(int)((new File(f[i])).length()-o[i])) < 0 ) continue;
			// Rounds up to whole pages: 2500 bytes gives 2 + 1 = 3 pages, i.e. 3072 bytes.
			pages = size>>>10;
			if ( size%1024>0 ) pages++;
			// Keeps the pages within the slot count: at slot 3 of 4 slots, 3 pages are cut to 1.
			if ( i+pages > f.length ) pages = f.length-i;
			size = pages<<10;
			if ( pages <= 1 ) {
				AppUtil.log( itype+"[   "+AppUtil.formatIndex(i,2)+"]", f[i] );
				if ( pages == 0 ) continue;
			} else AppUtil.log( itype+"["+AppUtil.formatIndex(i,2)+"-"+AppUtil.formatIndex(i+pages-1,2)+"]", f[i] );
			loadRegion( itype, memory, i<<10, size, f[i], o[i] );
		}
	}
	final void loadBios( Config cfg ) {
		loadRegion( "BIOS[R_80]", memory, 0x0000, 0x0100, cfg.entries[0], cfg.offsets[0] );
		loadRegion( "BIOS[USR0]", memory, 0x0100, 0x0100, cfg.entries[1], cfg.offsets[1] );	
	}
	/**
	 * The snapshot array is allocated once and overwritten on later calls.
	 */
	final void saveSnapshot() {
		if ( snapshot == null ) snapshot = new int[0x10000];
		System.arraycopy( memory, 0, snapshot, 0, 0x10000 );
	}
	/**
	 * A power reset restores the snapshot; any reset clears the wait counter.
	 */
	public final void reset( boolean power ) {
		if ( power ) System.arraycopy( snapshot, 0, memory, 0, 0x10000 );
		waitCycles = 0;
	}
	public void addWaitCycle() {    waitCycles += ramWaitStates; }
	public final void setWaitStates( int ctrl ) {
		// A set bit means zero waits. For example, ctrl = 1 gives RAM 0 and ROM 64, and ctrl = 2
		// gives RAM 64 and ROM 64, because the OR below makes ROM never cheaper than RAM.
		ramWaitStates = (ctrl&1)==1?0:64;
		romWaitStates = (ctrl&2)==2?0:64;  romWaitStates |= ramWaitStates;
		// Dividing by 64 with >>>6 logs 1 or 0 waits.
		AppUtil.log( "MemWAIT", "ROM="+(romWaitStates>>>6)+", RAM="+(ramWaitStates>>>6) );
	}
	/**
	 * Same result and wait charge as read.
	 */
	protected int transform( int addr ) {
		if ( (addr&0x0FFF) < 0x0200 ) {
			waitCycles += romWaitStates;
			return memory[addr&0x0FFF];
		}
		waitCycles += ramWaitStates;
		return memory[addr&0x0FFF];
	}
	protected int read( int addr ) {
		if ( (addr&0x0FFF) < 0x0200 ) {
			waitCycles += romWaitStates;
			return memory[addr&0x0FFF];
		}	
		waitCycles += ramWaitStates;
		return memory[addr&0x0FFF];
	}
	/**
	 * The base map has no side-effect-free read, so it returns 0.
	 */
	protected int peek( int addr ) { return 0; }
	protected void write( int addr, int val ) {
		waitCycles += ramWaitStates;
		if ( (addr&0x0FFF) >= 0x0200 && (addr&0x0FFF) < 0x0A00 ) memory[addr&0x0FFF] = val; 
	}
	/**
	 * begin charges one RAM wait; end charges nothing.
	 */
	protected final void begin() {   waitCycles += ramWaitStates; }
	protected final void end() {}
	/**
	 * Hands out the total since the last call or reset and starts a new count.
	 */
	public final int takeWaitCycles() {
		int t = waitCycles;
		waitCycles = 0;
		return t;
	}
	public final int parseCode( String cCode ) {
		// Only a "MAIN=" prefix is recognised, returning 15; anything else returns -1.
		if ( cCode.startsWith("MAIN=") ) return 15;
		return -1;
	}
	/**
	 * Copies array.length words from addr in the plain 64K array, without the 4K mirroring.
	 */
	public int[] getSlice( int addr, int size ) {
		int[] array = EmulatorHost.allocate( addr, size );
		int end = addr+array.length;
		int i = 0;
		if ( addr<0x8000 ) {
			int end2 = end>0x8000? 0x8000:end;
			for ( ; addr<end2; addr++) array[i++] = memory[ addr ];
			if ( end<=0x8000 ) return array;
		}
		for ( ; addr<end; addr++) array[i++] = memory[ addr ];	
		return array;
	}
	/**
	 * In each row the first value is the id used by findIn and matchRange and the second is the
	 * length.
	 */
	public int[][] getTable() { 
		return new int[][] {
			{ 0, 0x10000, 1 },		// MAP-ID : 00
			{ 2, 0x200,  1 },		// MAP-ID : 01
			{ 7, 0x800,  1 }		// MAP-ID : 02
		};
	}
	public String[] getNames() {
		return new String[] {
			"MP-80 : Current Map",	// ID : 00
			"MP-80 : MONITOR ROM",	// ID : 01
			"MP-80 : RAM"			// ID : 02
		};
	}
	/**
	 * Returns the region base: id 0x07 copies from 0x0200 and returns 0x0200. Unknown ids fill dst
	 * with 165.
	 */
	public int findIn( int[] dst, int id ) { switch ( id ) {
		case 0x00: return readAll( dst );
		case 0x02: System.arraycopy( memory, 0x0000, dst, 0, dst.length ); return 0;
		case 0x07: System.arraycopy( memory, 0x0200, dst, 0, dst.length ); return 0x0200;
	} Arrays.fill( dst, 165 ); return 0; }
	// the 4K block is mirrored over the whole 64K space
	protected int readAll( int[] dst ) {
		// dst must hold at least 0x10000 words; each 4K slice gets the same block.
		for ( int i=0; i<0x10000; i+= 0x1000 ) System.arraycopy( memory, 0x0, dst, i, 0x1000 );
		return 0;
	}
	public boolean matchRange( int id, int[] src, int from, int size ) { switch ( id ) {
		case 0x00: return writeRange( src, from, size ); 
		case 0x02: System.arraycopy( src, from, memory, from,      size ); break;
		case 0x07: System.arraycopy( src, from, memory, from+0x200, size ); break;
	} return false; }
	protected boolean writeRange( int[] src, int addr, int size ) { 
		// src is indexed by the unmasked address, and offsets 0-0x9FF (ROM included) are written,
		// so for example 0x1005 and 0x0005 both land at memory[5], with the later write winning.
		for ( int end=addr+size; addr<end; addr++ ) {
			if ( (addr&0x0FFF) <= 0x09FF )	memory[addr&0x0FFF] = src[addr];
		}
		return true;
	}
	// returns the length of [addr,end) covered by size; copies only when both arrays are given
	protected static final int copyBlock( int[] src, int addr, int end, int[] dst, int ofs, int size ) {
		int total, wr;
		// Example: addr 0x10, end 0x20, size 0x30 gives total 0x10 and returns 0x10; a size of 8
		// would return 8.
		if ( (total=end-addr)<=0 ) return 0;
		wr = addr+size<=end? size:total;
		if ( src!=null && dst!=null ) System.arraycopy( src, addr, dst, ofs, wr );
		return wr;
	}
	/**
	 * The format objects are created on first use and reused; types other than 6 and 7 return 0.
	 */
	public int writeValues( String title, int[] data, int addr, File dst, int type ) { switch ( type ) {
		case 6: if ( hexIo==null ) hexIo = new HexFormat80();
				return hexIo.writeFile( title, data, addr, dst );
		case 7: if ( binIo==null ) binIo = new BinFormat80();
				return binIo.writeFile( title, data, addr, dst );
	} return 0; }
	public final String formatValues( int[] data, int startAdr, int line, int size, int format ) { String dump=null; switch ( format ) {
		// Only format 6 produces output; dumpLine returns the next start address, which ends the
		// loop at startAdr+size. Other formats return null.
		case 6 : StringBuffer sb; int end=startAdr+size; (sb=new StringBuffer("addr : +0 +1 +2 +3 : - - - - - - - - - -;")).append("\n");
				while ( startAdr<end ) { startAdr = HexDumper.dumpLine( sb, data, startAdr, line, true ); sb.append("\n"); }
				dump = sb.toString();
	} return dump; }
	/**
	 * Same lazy format choice as writeValues; unknown types return 0.
	 */
	public int assignValues( int[] data, String text, int type ) { switch ( type ) {
		case 6: if ( hexIo==null ) hexIo = new HexFormat80();
				return hexIo.assignText( data, text );
		case 7: if ( binIo==null ) binIo = new BinFormat80();
				return binIo.assignText( data, text );
	} return 0; }
}
