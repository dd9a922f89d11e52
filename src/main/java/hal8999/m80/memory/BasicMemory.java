/*
 * Emulates a 64K memory map. Reads below 0x8000 are charged the ROM wait rate and reads above it
 * the RAM rate, and the window 0x5C00-0x5FFF goes to the CRT controller for both reads and writes.
 * The constructor builds the image in a fixed order: base image and INIT pages through loadImages,
 * then the BIOS pieces, then 0xFF over the unpopulated ranges, and only then the snapshot that
 * reset(true) restores. The viewer and loader methods (peek, findIn, matchRange, writeRange) work
 * on the plain array, so they skip both the CRT controller and the write protection.
 */
package hal8999.m80.memory;

import hal8999.chip.base.EmulatorHost;
import hal8999.panel.Config;
import hal8999.m80.crt.CrtController;

import java.util.Arrays;

public final class BasicMemory extends Mp80BaseMemory 
{
	/**
	 * CRT controller behind 0x5C00-0x5FFF; read and write use it there instead of the array bytes
	 * at those addresses.
	 */
	private CrtController vram;
	
	public BasicMemory( Config cfg, int ctrl, int[] data, CrtController vRam ) {
		super( data );
		loadImages( cfg );
		// The IPL image fills only 0x0000-0x001F; the space after it up to 0x2000 is set to 0xFF
		// further down.
		loadRegion( "BIOS[R_4K]", memory, 0, 0x020, cfg.entries[8], cfg.offsets[8] );
		vram = vRam;
		loadRegion( "BIOS[R_BS]", memory, 0x2000, 0x1000, cfg.entries[9], cfg.offsets[9] );
		loadRegion( "BIOS[USR3]", memory, 0x3000, 0x1000, cfg.entries[10], cfg.offsets[10] );
		
		// These fills run after loadImages, so image and pattern data in these gaps are replaced
		// by 0xFF, while the RAM at 0x8000-0x9FFF keeps them.
		for ( int i=0x020; i<0x2000; i++ ) memory[i] = 0xFF;
		for ( int i=0x4000; i<0x5C00; i++ ) memory[i] = 0xFF;
		for ( int i=0x6000; i<0x8000; i++ ) memory[i] = 0xFF;
		for ( int i=0xA000; i<0x10000; i++ ) memory[i] = 0xFF;
		
		// The snapshot must come after every load and fill; reset(true) then copies it straight
		// back and clears the wait counter.
		saveSnapshot();
		setWaitStates( ctrl );
		reset( true );
	}
	/**
	 * Same result and wait charge as read.
	 */
	protected final int transform( int addr ) {
		if ( addr < 0x8000 ) {
			waitCycles += romWaitStates;
			// This test sits inside the below-0x8000 branch, so VRAM reads are charged the ROM
			// rate.
			if ( addr >= 0x5C00 && addr < 0x6000 ) return vram.read( addr );
			return memory[ addr ];
		}
		waitCycles += ramWaitStates;
		return memory[ addr ]; 
	}
	protected final int read( int addr ) {
		if ( addr < 0x8000 ) {
			waitCycles += romWaitStates;
			if ( addr >= 0x5C00 && addr < 0x6000 ) return vram.read( addr );
			return memory[ addr ];
		}
		waitCycles += ramWaitStates;
		return memory[ addr ];
	}
	/**
	 * Charges no wait and returns the array value even inside the VRAM window.
	 */
	protected final int peek( int addr ) {
		return memory[ addr ];
	}
	/**
	 * The RAM wait is charged even when the write is dropped. Writes below 0x5C00 and at
	 * 0x6000-0x7FFF are ignored, only 0x8000-0x9FFF is stored, and addresses from 0xA000 match no
	 * branch and are dropped.
	 */
	protected final void write( int addr, int val ) {
		waitCycles += ramWaitStates;
		if ( addr < 0x5C00 ) return;
		if ( addr < 0x6000 ) vram.writeMemory( addr, val );
		else if ( addr < 0x8000 ) return;
		else if ( addr < 0xA000 ) memory[ addr ] = val;
	}
	/**
	 * Copies size words from the array starting at from, without wait charges or VRAM redirection.
	 */
	public final int[] getSlice( int from, int size ) {
		int[] array = EmulatorHost.allocate( from, size );
		System.arraycopy( memory, from, array, 0, size );
		return array;
	}
	/**
	 * In each row the first value is the id that findIn and matchRange accept and the second is
	 * the region length; row order matches getNames.
	 */
	public final int[][] getTable() { 
		return new int[][] {
			{ 0, 0x10000, 1 },		// MAP-ID : 00
			{ 2, 0x0020,  1 },		// MAP-ID : 01
			{ 8, 0x2000,  1 },		// MAP-ID : 02
			{ 10, 0x2000,  1 },		// MAP-ID : 03
			{ 9, 0x200,  1 }		// MAP-ID : 04
		};
	}
	public final String[] getNames() {
		return new String[] {
			"MY BASIC 4000 : Current Map",	// ID : 00
			"CPU Board : IPL ROM",	// ID : 01
			"BS Board : 4K BASIC ROM + [USR3]",	// ID : 02
			"BS Board : RAM",	// ID : 03
			"BS Board : VRAM"	// ID : 04
		};
	}
	/**
	 * Returns the base address of the copied region; for example, id 0x0A copies dst.length words
	 * from 0x8000 and returns 0x8000. Unknown ids fill dst with 165 and return 0.
	 */
	public final int findIn( int[] dst, int id ) { switch ( id ) {
		case 0x00: return readAll( dst );
		case 0x08: System.arraycopy( memory, 0x2000, dst, 0, dst.length ); return 0x2000;
		case 0x0A: System.arraycopy( memory, 0x8000, dst, 0, dst.length ); return 0x8000;
		case 0x02: System.arraycopy( memory, 0x0000, dst, 0, dst.length ); return 0;
		case 0x09: System.arraycopy( memory, 0x5C00, dst, 0, dst.length ); return 0x5C00;
	} Arrays.fill( dst, 165 ); return 0; }
	protected final int readAll( int[] dst ) {
		System.arraycopy( memory, 0x0, dst, 0, dst.length ); return 0;
	}
	/**
	 * Inverse of findIn, where from is an offset inside the region, for example id 0x09 with from
	 * 4 writes to 0x5C04; every case returns false.
	 */
	public final boolean matchRange( int id, int[] src, int from, int size ) { switch ( id ) {
		case 0x00: return writeRange( src, from, size ); 
		case 0x02: System.arraycopy( src, from, memory, from,      size ); break;
		case 0x08: System.arraycopy( src, from, memory, from+0x2000, size ); break;
		case 0x0A: System.arraycopy( src, from, memory, from+0x8000, size ); break;
		case 0x09: System.arraycopy( src, from, memory, from+0x5C00, size ); break;
	} return false; }
	// copies only into the mapped regions; unmapped gaps are skipped without copying
	protected final boolean writeRange( int[] src, int addr, int size ) {    int wr;
		// Each step consumes up to the next boundary. Example: addr 0x1FF0, size 0x30 skips the
		// gap's 0x10 words (copyBlock returns 0x10), leaving addr 0x2000, size 0x20. The next step
		// copies all 0x20 words and returns.
		if ( addr<0x0020 ) { 
			if ( (wr=copyBlock(src,addr,0x0020,memory,addr,size))==size ) return false;
			size-=wr; addr+=wr; }
		if ( addr<0x2000 ) { 
			if ( (wr=copyBlock(null,addr,0x2000,null,addr,size))==size ) return false;
			size-=wr; addr+=wr; }
		if ( addr<0x4000 ) { 
			if ( (wr=copyBlock(src,addr,0x4000,memory,addr,size))==size ) return false;
			size-=wr; addr+=wr; }
		if ( addr<0x5C00 ) { 
			if ( (wr=copyBlock(null,addr,0x5C00,null,addr,size))==size ) return false;
			size-=wr; addr+=wr; }
		if ( addr<0x6000 ) { 
			if ( (wr=copyBlock(src,addr,0x6000,memory,addr,size))==size ) return false;
			size-=wr; addr+=wr; }
		if ( addr<0x8000 ) { 
			if ( (wr=copyBlock(null,addr,0x8000,null,addr,size))==size ) return false;
			size-=wr; addr+=wr; }
		if ( addr<0xA000 ) { 
			if ( (wr=copyBlock(src,addr,0xA000,memory,addr,size))==size )	return false;
		}
		return false;
	}
}
