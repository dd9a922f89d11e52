/*
 * Maps memory as a flat 64K array without mirroring: ROM through 0x0FFF, two 2K switch windows at
 * 0x1000 and 0x1800, unpopulated space filled with 0xFF, and writable RAM at 0x7C00-0x83FF.
 * loadMonitorRoms makes each switch window ROM when an image is configured and writable RAM
 * otherwise, and write and getNames then consult those flags. Image loading, the snapshot and wait
 * counting come from Mp80BaseMemory, while file conversion uses the 85 formats.
 */
package hal8999.m80.memory;

import hal8999.chip.base.EmulatorHost;
import hal8999.core.format.BinFormat85;
import hal8999.core.format.HexFormat85;
import hal8999.panel.Config;
import hal8999.terminal.AppUtil;

import java.io.File;
import java.util.Arrays;

public class Mp85BaseMemory extends Mp80BaseMemory 
{
	/**
	 * True when no image was configured for the 0x1000 or 0x1800 window, making it writable.
	 */
	boolean sw1Ram,sw2Ram;
	public Mp85BaseMemory( Config cfg, int ctrl, int[] data ) {
		this( data );
		loadImages( cfg );
		loadMonitorRoms( cfg );
		// The fills run after the ROM loads, so a switch window left as RAM keeps the content from
		// loadImages.
		for ( int i=0x2000; i<0x7C00; i++ ) memory[i] = 0xFF;
		for ( int i=0x8400; i<0x10000; i++ ) memory[i] = 0xFF;
		saveSnapshot();
		setWaitStates( ctrl );
		reset(true);
	}
	Mp85BaseMemory( int[] data ) {
		super( data );
	}
	final void loadMonitorRoms( Config cfg ) {
		loadRegion( "BIOS[R_85]", memory, 0x0000, 0x800, cfg.entries[4], cfg.offsets[4] );
		loadRegion( "BIOS[USR0]", memory, 0x0800, 0x800, cfg.entries[1], cfg.offsets[1] );
		// A missing image leaves the window as RAM instead of loading anything there.
		if ( cfg.entries[5]==null ) sw1Ram=true;
		else loadRegion( "BIOS[USR1]", memory, 0x1000, 0x800, cfg.entries[5], cfg.offsets[5] );
		if ( cfg.entries[6]==null ) sw2Ram=true;
		else loadRegion( "BIOS[USR2]", memory, 0x1800, 0x800, cfg.entries[6], cfg.offsets[6] );
		AppUtil.log( "SW:1(4K~) - 0x1000-17FF", sw1Ram? "RAM" : "ROM[USR1] <= "+cfg.entries[5] );
		AppUtil.log( "SW:2(6K~) - 0x1800-1FFF", sw2Ram? "RAM" : "ROM[USR2] <= "+cfg.entries[6] );
	}
	public final void addWaitCycle() {   waitCycles += ramWaitStates; }
	/**
	 * No address masking: below 0x8000 the ROM rate is charged, including 0x7C00-0x7FFF.
	 */
	protected int transform( int addr ) {
		if ( addr < 0x8000 ) {
			waitCycles += romWaitStates;
			return memory[addr]; }
		waitCycles += ramWaitStates;
		return memory[addr]; }
	protected int read( int addr ) {
		if ( addr < 0x8000 ) {
			waitCycles += romWaitStates;
			return memory[addr]; }
		waitCycles += ramWaitStates;
		return memory[addr]; }
	protected final int peek( int addr ) { return memory[addr]; }
	/**
	 * The RAM wait is charged even for ignored writes. Stores happen only in a switch window set
	 * as RAM and at 0x7C00-0x83FF; everything else is ignored.
	 */
	protected void write( int addr, int val ) {
		waitCycles += ramWaitStates;
		if ( addr<0x1000 ) return;
		else if ( addr<0x1800 ) { if ( sw1Ram ) memory[addr]=val; }
		else if ( addr<0x2000 ) { if ( sw2Ram ) memory[addr]=val; }
		else if ( addr<0x7C00 ) return;					     else if ( addr<0x8400 ) { memory[addr]=val; } 	}
	/**
	 * Copies size words from the array starting at from.
	 */
	public int[] getSlice( int from, int size ) {
		int[] array = EmulatorHost.allocate( from, size );
		System.arraycopy( memory, from, array, 0, size );
		return array;
	}
	/**
	 * Rows pair the ids used by findIn and matchRange with region lengths, in getNames order.
	 */
	public int[][] getTable() { 
		return new int[][] {
			{ 0, 0x10000, 1 },		// MAP-ID : 00
			{ 2, 0x1000,  1 },		// MAP-ID : 01
			{ 4, 0x800,  1 },		// MAP-ID : 02
			{ 5, 0x800,  1 },		// MAP-ID : 03
			{ 7, 0x800,  1 }		// MAP-ID : 04
		};
	}
	public String[] getNames() {
		return new String[] {
			"MP-85 : Current Map",	// ID : 00
			"MP-85 : MONITOR ROM",	// ID : 01
			"MP-85 : SW1(4K~)"+(sw1Ram? "RAM":"ROM[USR1]"),	// ID : 02
			"MP-85 : SW2(6K~)"+(sw2Ram? "RAM":"ROM[USR2]"),	// ID : 03
			"MP-85 : RAM"			// ID : 04
		};
	}
	/**
	 * Example: id 0x05 copies dst.length words from 0x1800 and returns 0x1800; unknown ids fill
	 * dst with 165.
	 */
	public int findIn( int[] dst, int id ) { switch ( id ) {
		case 0x00: return readAll( dst );
		case 0x02: System.arraycopy( memory, 0x0000, dst, 0, dst.length ); return 0;
		case 0x04: System.arraycopy( memory, 0x1000, dst, 0, dst.length ); return 0x1000;
		case 0x05: System.arraycopy( memory, 0x1800, dst, 0, dst.length ); return 0x1800;
		case 0x07: System.arraycopy( memory, 0x7C00, dst, 0, dst.length ); return 0x7C00;
	} Arrays.fill( dst, 165 ); return 0; }
	protected final int readAll( int[] dst ) {
		System.arraycopy( memory, 0x0, dst, 0, dst.length );
		return 0;
	}
	/**
	 * Writes into ROM and switch windows regardless of the RAM flags; every case returns false.
	 */
	public boolean matchRange( int id, int[] src, int from, int size ) { switch ( id ) {
		case 0x00: return writeRange( src, from, size );
		case 0x02: System.arraycopy( src, from, memory, from,      size ); break;
		case 0x04: System.arraycopy( src, from, memory, from+0x1000, size ); break;
		case 0x05: System.arraycopy( src, from, memory, from+0x1800, size ); break;
		case 0x07: System.arraycopy( src, from, memory, from+0x7C00, size ); break;
	} return false; }
	// copies only into the mapped regions; the unmapped gap is skipped without copying
	protected boolean writeRange( int[] src, int addr, int size ) { 
		int wr;
		// Copies into 0x0000-0x1FFF and 0x7C00-0x83FF and skips the gap between them; for example,
		// addr 0x1FF8 with size 0x10 copies 8 words and then skips 8.
		if ( addr<0x2000 ) { 
			if ( (wr=copyBlock(src,addr,0x2000,memory,addr,size))==size ) return false;
			size-=wr; addr+=wr; }
		if ( addr<0x7C00 ) { 
			if ( (wr=copyBlock(null,addr,0x7C00,null,addr,size))==size ) return false;
			size-=wr; addr+=wr; }
		if ( addr<0x8400 ) { 
			if ( (wr=copyBlock(src,addr,0x8400,memory,addr,size))==size )	return false;
		}
		return false;
	}
	/**
	 * The 85 formats replace the inherited 80 ones; the shared hexIo/binIo fields are filled on
	 * first use.
	 */
	public final int writeValues( String title, int[] data, int startAdr, File dst, int type ) { switch ( type ) {
		case 6: if ( hexIo==null ) hexIo = new HexFormat85();
				return hexIo.writeFile( title, data, startAdr, dst );
		case 7: if ( binIo==null ) binIo = new BinFormat85();
				return binIo.writeFile( title, data, startAdr, dst );
	} return 0; }
	public final int assignValues( int[] data, String text, int type ) { switch ( type ) {
		case 6: if ( hexIo==null ) hexIo = new HexFormat85();
				return hexIo.assignText( data, text );
		case 7: if ( binIo==null ) binIo = new BinFormat85();
				return binIo.assignText( data, text );
	} return 0; }
}
