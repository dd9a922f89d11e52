/*
 * Runs a processor core one step at a time. Each readMode call either enters a pending interrupt,
 * pushing PC and jumping to a vector chosen from baseState.takeInterrupt, or fetches one opcode at
 * PC and executes it. Execution works on the register fields, on memory through activeChannel and
 * on ports through activeBus, and the returned value depends on the opcode and on whether a
 * branch, call or return was taken. Arithmetic and logic flags are looked up in tables that the
 * static initializer builds once; each add or subtract entry packs the 8-bit result above its flag
 * byte. An interrupt that baseState.checkFlag reports during one call is entered only at the start
 * of the next call, and a DI in between cancels it. getCount is the outer entry point: when the
 * inherited pending flag is set it records interrupt state and copies the registers into
 * core.values, then steps once.
 */
package hal8999.chip.base;

import hal8999.terminal.AppUtil;

/**
 * One processor core that runs a single instruction, or enters one pending interrupt, per call to
 * readMode. pairOneHigh is A
 * and pairOneLow the flag byte, and the other pairs are B/C, D/E and H/L. Flag bits as the tables
 * build them: 0x80 is bit 7 of the result, 0x40 is a zero result, 0x10 is half carry, 0x04 is even
 * parity, 0x02 is signed overflow and 0x01 is carry. After reset, bit 0x08 of the flag byte stays
 * clear: no table produces it and every masked write drops it.
 */
public class Cpu8085 extends AbstractChip {

   /**
    * Flag byte for each 8-bit logic result: bit 0x80 copied from the value, 0x04 for an even count
    * of set bits, 0x40 only at index 0, and 0x02 set in every entry. Carry is never set here.
    */
   private static final int[]				logicFlags		= new int[256];
   /**
    * Same as logicFlags with half carry 0x10 added to every entry; only AND uses it.
    */
   private static final int[]				logicFlagsHalf	= new int[256];
   /**
    * Indexed [carry in][operand][accumulator]. Each entry holds the 8-bit sum in bits 8..15 and
    * its flag byte in bits 0..7, so a caller splits one lookup with >>> 8 and & 0xFF.
    */
   private static final int[][][]			addFlags		= new int[2][256][256];
   /**
    * Same layout as addFlags for accumulator minus operand minus borrow; bit 0 of each entry is
    * the borrow out.
    */
   private static final int[][][]			subFlags		= new int[2][256][256];
   /**
    * Row aliases for carry-in 0, so ADD, SUB and CP skip the first index.
    */
   private static final int[][]			addFlagsNoCarry	= addFlags[0];
   private static final int[][]			subFlagsNoCarry	= subFlags[0];
   /**
    * Entries for adding 1 with no carry, indexed by the value to increment; inc8 reads it.
    */
   private static final int[]				incFlags		= addFlagsNoCarry[1];
   /**
    * Entries for subtracting 1 with no borrow, indexed by the value to decrement; dec8 reads it.
    */
   private static final int[]				decFlags		= subFlagsNoCarry[1];

   /**
    * Either 0 or 0x08: EI sets it, DI and reset clear it, and case 32 ORs it into A.
    */
   private int								interruptFlags;

   private EmptyHolder						holder;

   static {
      // Builds both logic tables for every byte value before any instance can run an instruction.
      for (int i = 0; i < 256; i++) {
         // Starting at 1 and XORing every right-shifted copy leaves bit 0 as 1 exactly when i has
         // an even number of set bits; for i = 0x03 that is 1 ^ 1 ^ 1 = 1.
         int flags = 1;

         for (int z = 0; z < 8; z++) {
            flags ^= i >>> z;
         }

         // Example: 0x03 has two set bits, so logicFlags[0x03] = 0x04 | 0x02 = 0x06; 0x80 has one,
         // so logicFlags[0x80] = 0x80 | 0x02 = 0x82.
         logicFlags[i] = (i & 0x80) | ((flags & 1) << 2) | 0x02;
         logicFlagsHalf[i] = logicFlags[i] | 0x10;
      }

      // Only a zero result gets the zero flag, so logicFlags[0] becomes 0x46.
      logicFlags[0] |= 0x40;
      logicFlagsHalf[0] |= 0x40;

      // i is the accumulator and z the operand; all 65536 pairs are filled for both carry-in
      // values of both tables.
      for (int i = 0; i < 256; i++) {
         for (int z = 0; z < 256; z++) {
            // l is the signed sum; the overflow term later sets 0x02 when bits 7 and 8 of l
            // differ, meaning the sum left -128..127. 0x7F + 0x01 gives l = 128, bit 7 set and bit
            // 8 clear, so 0x02 is set.
            int l = (byte) i + (byte) z;
            int w = i + z;
            // f keeps bit 7 when at least two of bit 7 of i, bit 7 of z and bit 7 of the sum are
            // set; shifted right by 2 it becomes flag 0x20.
            int f = ((i & z) | (i & w) | (z & w)) & 0x80;

            // Example with A = 0x0F and operand 0x01: w = 0x10, no carry, not zero, 0x10 has odd
            // parity, the low nibble 0x0 is below 0xF so half carry 0x10 is set, no 0x20 and no
            // overflow, giving 0x1010.
            addFlags[0][z][i] = ((w & 0xFF) << 8)
               | (w >>> 8)
               | ((w & 0xFF) == 0 ? 0x40 : 0)
               | (logicFlags[w & 0xFF] & 0x04)
               | (w & 0x80)
               | ((w & 0xF) < (i & 0xF) ? 0x10 : 0)
               | f >>> 2
               | (((l >>> 6) ^ (l >>> 7)) & 2);

            // Adds the carry-in to both sums for the carry-in-1 row. f is not recomputed, so 0x20
            // in this row still comes from the sum without the carry.
            l += 1;
            w += 1;

            // With a carry-in, a low nibble of the sum at or below A's low nibble means bit 3
            // carried out. For 0x05 + 0x0F + 1, w = 0x15 and 5 - 5 = 0, so 0x10 is set; for 0 + 0
            // + 1 the difference is 1 and it stays clear.
            addFlags[1][z][i] = ((w & 0xFF) << 8)
               | (w >>> 8)
               | ((w & 0xFF) == 0 ? 0x40 : 0)
               | (logicFlags[w & 0xFF] & 0x04)
               | (w & 0x80)
               | ((((w & 0xF) - (i & 0xF)) <= 0) ? 0x10 : 0)
               | f >>> 2
               | (((l >>> 6) ^ (l >>> 7)) & 2);

            // Subtraction reuses l and w; f uses the complement of z, so 0x20 follows the same
            // majority rule applied to A plus the inverted operand.
            l = (byte) i - (byte) z;
            w = i - z;
            f = ((i & (z ^ 0xFF)) | (i & w) | ((z ^ 0xFF) & w)) & 0x80;

            // A negative w has bit 8 set in two's complement, which becomes the borrow in bit 0.
            // Example A = 0x00 minus 0x01: w = -1, result 0xFF, and flags 0x80, 0x20, 0x10, 0x04
            // and borrow 0x01, so the entry is 0xFFB5.
            subFlags[0][z][i] = ((w & 0xFF) << 8)
               | ((w & 0x100) >>> 8)
               | ((w & 0xFF) == 0 ? 0x40 : 0)
               | (logicFlags[w & 0xFF] & 0x04)
               | (w & 0x80)
               | ((w & 0xF) > (i & 0xF) ? 0x10 : 0)
               | f >>> 2
               | (((l >>> 6) ^ (l >>> 7)) & 2);

            // The borrow-in row subtracts 1 more from both differences; f keeps its value from
            // before.
            l -= 1;
            w -= 1;

            // A result nibble at or above A's nibble after the extra 1 means bit 4 was borrowed. 0
            // - 0 - 1 gives nibble 0xF and 0 - 15 <= 0, so 0x10 is set; 0x05 - 0x01 - 1 gives 3
            // and 5 - 3 = 2, so it stays clear.
            subFlags[1][z][i] = ((w & 0xFF) << 8)
               | ((w & 0x100) >>> 8)
               | ((w & 0xFF) == 0 ? 0x40 : 0)
               | (logicFlags[w & 0xFF] & 0x04)
               | (w & 0x80)
               | ((((i & 0xF) - (w & 0xF)) <= 0) ? 0x10 : 0)
               | f >>> 2
               | (((l >>> 6) ^ (l >>> 7)) & 2);
         }
      }
   }

   /**
    * Public constructor; passes a new EmptyHolder to the private constructor.
    */
   public Cpu8085(ChipState state, Channel channel, Bus bus) {
      this(state, channel, bus, new EmptyHolder());
   }

   private Cpu8085(ChipState state, Channel channel, Bus bus, EmptyHolder holder) {
      // Registers a "CPU" info entry through AppUtil every time a core is built.
      AppUtil.setInfo("CPU", "uCOM-85");

      baseState = state;
      this.channel = channel;
      this.bus = bus;
      this.holder = holder;
      id = 0;
      // The tracer is built last, after baseState, channel and bus are assigned, and getCount
      // writes register snapshots into its values array.
      core = new CoreTracer(this, channel, bus);
   }

   /**
    * Clears only PC, interrupt state and flag bit 0x08; SP, A and the other pairs keep their
    * values, so callers that need them cleared must set them separately.
    */
   public final void reset() {
      programCounter = 0;
      // Keeps the rule that bit 0x08 of the flag byte stays clear; every later write to the flag
      // byte masks or rebuilds it without that bit.
      pairOneLow &= 0xF7;
      interruptEnable = interruptFlags = 0;
      halted = interruptPending = false;
   }

   /**
    * Performs one step and returns the value for that step. An interrupt found pending by the
    * previous call takes precedence over fetching an opcode.
    */
   public int readMode() {
      if (this.interruptPending) {
         if (this.halted) {
            // HALT left PC on its own opcode so that each call re-runs it; stepping forward one
            // here makes the pushed return address the instruction after HALT. With HALT at
            // 0x0100, entry pushes 0x0101.
            this.programCounter = (this.programCounter + 1) & 0xFFFF;
            this.halted = false;
         }

         this.activeChannel.begin();
         // The high byte selects the entry kind. Kind 0 restarts at the low bits masked by 0x38,
         // so 0x00FF enters at 0x38. Kinds 1..4 (RST 5.5, 6.5, 7.5, TRAP) enter at fixed addresses.
         // Any other kind pushes nothing and leaves PC unchanged.
         int vector = this.baseState.takeInterrupt();
         // Entering clears interruptPending and interruptEnable, so the next call executes an
         // instruction rather than entering again.
         this.interruptPending = false;
         this.interruptEnable = 0;

         switch (vector >>> 8) {
            case 0:
               this.pushPc();
               this.programCounter = vector & 0x38;
               return 0x300;

            case 1:
               this.pushPc();
               this.programCounter = 0x2C;
               break;

            case 2:
               this.pushPc();
               this.programCounter = 0x34;
               break;

            case 3:
               this.pushPc();
               this.programCounter = 0x3C;
               break;

            case 4:
               this.pushPc();
               this.programCounter = 0x24;
               break;
         }

         return 0x300;
      }

      // The check sees whether interruptEnable is not 8 (EI sets it to 8) and the address of the
      // instruction about to run. The result is acted on at the start of the next call, after this
      // instruction completes.
      this.interruptPending = baseState.checkFlag(this.interruptEnable != 8, this.programCounter);
      // Post-increment then mask wraps PC, so an opcode at 0xFFFF leaves PC at 0x0000 before any
      // operand is read.
      int command = this.programCounter++;
      this.programCounter &= 0xFFFF;

      int mask;
      // Each case returns its own value. Conditional returns, jumps and calls return a larger
      // value when taken than when skipped, so a change to a case must keep both paths.
      switch (decode(activeChannel.transform(command))) {
         case 0: // NOP
            return 0x100;

         case 1: // LD BC,nn
            this.pairTwoLow = this.fetchByte();
            this.pairTwoHigh = this.fetchByte();
            return 0x280;

         case 2: // LD (BC),A
            this.activeChannel.write((this.pairTwoHigh << 8) | this.pairTwoLow, this.pairOneHigh);
            return 0x1C0;

         case 3: // INC BC
            // Increments the pair as one 16-bit value and splits it back into high and low bytes.
            command = (((this.pairTwoHigh << 8) | this.pairTwoLow) + 1) & 0xFFFF;
            this.pairTwoHigh = command >>> 8;
            this.pairTwoLow = command & 0xFF;
            // 0xD7 clears 0x20 and 0x08 and keeps every other flag; 0x20 is set only when the pair
            // wraps from 0xFFFF to 0x0000.
            this.pairOneLow = (this.pairOneLow & 0xD7) | (command == 0 ? 0x20 : 0);
            return 0x180;

         case 4: // INC B
            this.pairTwoHigh = this.inc8(this.pairTwoHigh);
            return 0x100;

         case 5: // DEC B
            this.pairTwoHigh = this.dec8(this.pairTwoHigh);
            return 0x100;

         case 6: // LD B,n
            this.pairTwoHigh = this.fetchByte();
            return 0x1C0;

         case 7: // RLCA
            mask = this.pairOneHigh >>> 7;
            this.pairOneHigh = ((this.pairOneHigh << 1) | mask) & 0xFF;
            // Example A = 0x81: bit 7 moves into bit 0 and into carry, giving A = 0x03 with carry
            // 1; 0xF6 also keeps 0x08 clear.
            this.pairOneLow = (this.pairOneLow & 0xF6) | mask;
            return 0x100;

         case 8: // HL -= BC
            // Subtracts BC from HL as whole 16-bit values; the result may be negative before
            // masking.
            command = ((this.pairFourHigh << 8) | this.pairFourLow) - ((this.pairTwoHigh << 8) | this.pairTwoLow);
            this.pairFourHigh = (command >>> 8) & 0xFF;
            this.pairFourLow = command & 0xFF;
            // Replaces the whole flag byte, carry included. HL = 0x0001 minus BC = 0x0002 gives
            // -1, so HL = 0xFFFF and flags become 0xA0; an equal pair gives 0x40.
            this.pairOneLow = (command < 0 ? 0xA0 : 0) | (command == 0 ? 0x40 : 0);
            return 0x280;

         case 9: // ADD HL,BC
            this.addHl((this.pairTwoHigh << 8) | this.pairTwoLow);
            return 0x280;

         case 10: // LD A,(BC)
            this.pairOneHigh = this.activeChannel.read((this.pairTwoHigh << 8) | this.pairTwoLow);
            return 0x1C0;

         case 11: // DEC BC
            command = (((this.pairTwoHigh << 8) | this.pairTwoLow) - 1) & 0xFFFF;
            this.pairTwoHigh = command >>> 8;
            this.pairTwoLow = command & 0xFF;
            // Mirror of INC BC: 0x20 is set only when the pair wraps from 0x0000 down to 0xFFFF.
            this.pairOneLow = (this.pairOneLow & 0xD7) | (command == 0xFFFF ? 0x20 : 0);
            return 0x180;

         case 12: // INC C
            this.pairTwoLow = this.inc8(this.pairTwoLow);
            return 0x100;

         case 13: // DEC C
            this.pairTwoLow = this.dec8(this.pairTwoLow);
            return 0x100;

         case 14: // LD C,n
            this.pairTwoLow = this.fetchByte();
            return 0x1C0;

         case 15: // RRCA
            mask = this.pairOneHigh & 0x1;
            // Example A = 0x01: bit 0 moves into bit 7 and carry, giving A = 0x80 with carry 1; no
            // mask is needed because the result never exceeds 0xFF.
            this.pairOneHigh = (mask << 7) | (this.pairOneHigh >>> 1);
            this.pairOneLow = (this.pairOneLow & 0xF6) | mask;
            return 0x100;

         case 16: // arithmetic shift right HL
            command = (this.pairFourHigh << 8) | this.pairFourLow;
            // Carry takes bit 0 before the shift, because the shift discards it.
            this.pairOneLow = (this.pairOneLow & 0xFE) | (command & 0x1);
            // ORing bit 15 back in copies the sign bit: HL = 0x8001 becomes 0xC000 with carry 1.
            command = (command >>> 1) | (command & 0x8000);
            this.pairFourHigh = command >>> 8;
            this.pairFourLow = command & 0xFF;
            return 0x1C0;

         case 17: // LD DE,nn
            this.pairThreeLow = this.fetchByte();
            this.pairThreeHigh = this.fetchByte();
            return 0x280;

         case 18: // LD (DE),A
            this.activeChannel.write((this.pairThreeHigh << 8) | this.pairThreeLow, this.pairOneHigh);
            return 0x1C0;

         case 19: // INC DE
            command = (((this.pairThreeHigh << 8) | this.pairThreeLow) + 1) & 0xFFFF;
            this.pairThreeHigh = command >>> 8;
            this.pairThreeLow = command & 0xFF;
            this.pairOneLow = (this.pairOneLow & 0xD7) | (command == 0 ? 0x20 : 0);
            return 0x180;

         case 20: // INC D
            this.pairThreeHigh = this.inc8(this.pairThreeHigh);
            return 0x100;

         case 21: // DEC D
            this.pairThreeHigh = this.dec8(this.pairThreeHigh);
            return 0x100;

         case 22: // LD D,n
            this.pairThreeHigh = this.fetchByte();
            return 0x1C0;

         case 23: // RLA
            mask = this.pairOneHigh >>> 7;
            this.pairOneHigh = ((this.pairOneHigh << 1) | (this.pairOneLow & 0x1)) & 0xFF;
            this.pairOneLow = (this.pairOneLow & 0xF6) | mask;
            return 0x100;

         case 24: // RL DE
            // Old carry enters bit 0 and old bit 15 of DE becomes carry; DE = 0x8000 with carry 1
            // becomes 0x0001 with carry 1.
            command = ((this.pairThreeHigh << 8) | this.pairThreeLow) << 1;
            command |= this.pairOneLow & 0x1;
            this.pairOneLow = (this.pairOneLow & 0xFE) | (this.pairThreeHigh >>> 7);
            // Masking drops bit 16 of the shifted value, which has already moved into carry.
            this.pairThreeHigh = (command >>> 8) & 0xFF;
            this.pairThreeLow = command & 0xFF;
            return 0x280;

         case 25: // ADD HL,DE
            this.addHl((this.pairThreeHigh << 8) | this.pairThreeLow);
            return 0x280;

         case 26: // LD A,(DE)
            this.pairOneHigh = this.activeChannel.read((this.pairThreeHigh << 8) | this.pairThreeLow);
            return 0x1C0;

         case 27: // DEC DE
            command = (((this.pairThreeHigh << 8) | this.pairThreeLow) - 1) & 0xFFFF;
            this.pairThreeHigh = command >>> 8;
            this.pairThreeLow = command & 0xFF;
            this.pairOneLow = (this.pairOneLow & 0xD7) | (command == 0xFFFF ? 0x20 : 0);
            return 0x180;

         case 28: // INC E
            this.pairThreeLow = this.inc8(this.pairThreeLow);
            return 0x100;

         case 29: // DEC E
            this.pairThreeLow = this.dec8(this.pairThreeLow);
            return 0x100;

         case 30: // LD E, n
            this.pairThreeLow = this.fetchByte();
            return 0x1C0;

         case 31: // RRA
            mask = this.pairOneHigh & 0x1;
            // Old carry enters bit 7 and bit 0 of A becomes carry; A = 0x01 with carry 1 gives A =
            // 0x80 with carry 1.
            this.pairOneHigh = ((this.pairOneLow & 0x1) << 7) | (this.pairOneHigh >>> 1);
            this.pairOneLow = (this.pairOneLow & 0xF6) | mask;
            return 0x100;

         case 32: { // read interrupt mask
            // Bit 0x80 is always set, and 0x08 shows whether EI has run since the last DI, reset
            // or interrupt entry.
            this.pairOneHigh = 0x80 | this.interruptFlags | this.baseState.getMask();
            return 0x100;
         }

         case 33: // LD HL,nn
            this.pairFourLow = this.fetchByte();
            this.pairFourHigh = this.fetchByte();
            return 0x280;

         case 34: // LD (nn),HL
            // Stores L at nn and H at nn + 1; the address wraps, so nn = 0xFFFF puts H at 0x0000.
            command = this.fetchWord();
            this.activeChannel.write(command, this.pairFourLow);
            this.activeChannel.write((command + 1) & 0xFFFF, this.pairFourHigh);
            return 0x400;

         case 35: // INC HL
            command = (((this.pairFourHigh << 8) | this.pairFourLow) + 1) & 0xFFFF;
            this.pairFourHigh = command >>> 8;
            this.pairFourLow = command & 0xFF;
            this.pairOneLow = (this.pairOneLow & 0xD7) | (command == 0 ? 0x20 : 0);
            return 0x180;

         case 36: // INC H
            this.pairFourHigh = this.inc8(this.pairFourHigh);
            return 0x100;

         case 37: // DEC H
            this.pairFourHigh = this.dec8(this.pairFourHigh);
            return 0x100;

         case 38: // LD H,n
            this.pairFourHigh = this.fetchByte();
            return 0x1C0;

         case 39: // DAA
            // Keeps 0x20, half carry and carry from the old flags; 0x20 picks the adjust path, and
            // the add path may set carry.
            mask = this.pairOneLow & 0x31;

            if ((this.pairOneLow & 0x20) == 0) {
               // Add path. Example A = 0x9A: the low nibble 0xA is above 9, so A = 0xA0; that is
               // above 0x9F, so carry is set and A = 0x00.
               if ((this.pairOneHigh & 0xF) > 9 || (this.pairOneLow & 0x10) == 0x10) {
                  this.pairOneHigh += 6;
               }

               // If adding 6 pushed A past 0xFF, A is always above 0x9F here, so the & 0xFF after
               // adding 0x60 brings it back into byte range.
               if (this.pairOneHigh > 0x9F || (this.pairOneLow & 0x1) == 0x1) {
                  mask |= 0x1;
                  this.pairOneHigh = (this.pairOneHigh + 0x60) & 0xFF;
               }
            }
            else {
               // Path with 0x20 set: each nibble is adjusted on its own, and a nibble borrow does
               // not reach the other. With half carry set and A = 0x1B, the low nibble becomes 5
               // and A = 0x15.
               int low = this.pairOneHigh & 0xF;
               int high = this.pairOneHigh & 0xF0;

               if ((this.pairOneLow & 0x10) == 0x10) {
                  low = (low - 6) & 0xF;
               }

               if ((this.pairOneLow & 0x1) == 0x1) {
                  high = (high - 0x60) & 0xF0;
               }

               this.pairOneHigh = high | low;
            }

            // Rebuilds sign, zero, parity and 0x02 from the adjusted A and adds the kept bits in
            // mask.
            this.pairOneLow = mask | logicFlags[this.pairOneHigh];
            return 0x100;

         case 40: // DE = HL + n
            // Adds an unsigned immediate byte to HL and stores the result in DE. (command >>> 8) &
            // 0xFF drops any bit 16, so HL = 0xFFFF plus 2 gives DE = 0x0001. Flags are not
            // touched.
            command = ((this.pairFourHigh << 8) | this.pairFourLow) + this.fetchByte();
            this.pairThreeHigh = (command >>> 8) & 0xFF;
            this.pairThreeLow = command & 0xFF;
            return 0x280;

         case 41: // ADD HL,HL
            this.addHl((this.pairFourHigh << 8) | this.pairFourLow);
            return 0x280;

         case 42: // LD HL,(nn)
            command = this.fetchWord();
            this.pairFourLow = this.activeChannel.read(command);
            this.pairFourHigh = this.activeChannel.read((command + 1) & 0xFFFF);
            return 0x400;

         case 43: // DEC HL
            command = (((this.pairFourHigh << 8) | this.pairFourLow) - 1) & 0xFFFF;
            this.pairFourHigh = command >>> 8;
            this.pairFourLow = command & 0xFF;
            this.pairOneLow = (this.pairOneLow & 0xD7) | (command == 0xFFFF ? 0x20 : 0);
            return 0x180;

         case 44: // INC L
            this.pairFourLow = this.inc8(this.pairFourLow);
            return 0x100;

         case 45: // DEC L
            this.pairFourLow = this.dec8(this.pairFourLow);
            return 0x100;

         case 46: // LD L,n
            this.pairFourLow = this.fetchByte();
            return 0x1C0;

         case 47: // CPL
            this.pairOneHigh = this.pairOneHigh ^ 0xFF;
            return 0x100;

         case 48: // set interrupt mask
            if ((this.pairOneHigh & 0x40) == 0x40) {
               // bit 6 set: the mask is left unchanged
            }
            else {
               baseState.setMask(this.pairOneHigh);
            }

            return 0x100;

         case 49: // LD SP,nn
            this.stackPointer = this.fetchWord();
            return 0x280;

         case 50: // LD (nn),A
            // The operand address is fully fetched, and PC already advanced, before the write
            // happens.
            this.activeChannel.write(this.fetchWord(), this.pairOneHigh);
            return 0x340;

         case 51: // INC SP
            this.stackPointer = (this.stackPointer + 1) & 0xFFFF;
            // Same rule as the 16-bit pair increments: 0x20 is set only when SP wraps to 0x0000.
            this.pairOneLow = (this.pairOneLow & 0xD7) | (this.stackPointer == 0 ? 0x20 : 0);
            return 0x180;

         case 52: // INC (HL)
            command = (this.pairFourHigh << 8) | this.pairFourLow;
            // Reads the byte at HL once and writes the incremented byte back to the same address;
            // flags follow inc8.
            this.activeChannel.write(command, this.inc8(this.activeChannel.read(command)));
            return 0x280;

         case 53: // DEC (HL)
            command = (this.pairFourHigh << 8) | this.pairFourLow;
            this.activeChannel.write(command, this.dec8(this.activeChannel.read(command)));
            return 0x280;

         case 54: // LD (HL),n
            this.activeChannel.write((this.pairFourHigh << 8) | this.pairFourLow, this.fetchByte());
            return 0x280;

         case 55: // SCF
            // Sets only carry; every other flag is unchanged.
            this.pairOneLow |= 0x1;
            return 0x100;

         case 56: // DE = SP + n
            command = this.stackPointer + this.fetchByte();
            this.pairThreeHigh = (command >>> 8) & 0xFF;
            this.pairThreeLow = command & 0xFF;
            return 0x280;

         case 57: // ADD HL,SP
            this.addHl(this.stackPointer);
            return 0x280;

         case 58: // LD A,(nn)
            this.pairOneHigh = this.activeChannel.read(this.fetchWord());
            return 0x340;

         case 59: // DEC SP
            this.stackPointer = (this.stackPointer - 1) & 0xFFFF;
            this.pairOneLow = (this.pairOneLow & 0xD7) | (this.stackPointer == 0xFFFF ? 0x20 : 0);
            return 0x180;

         case 60: // INC A
            this.pairOneHigh = this.inc8(this.pairOneHigh);
            return 0x100;

         case 61: // DEC A
            this.pairOneHigh = this.dec8(this.pairOneHigh);
            return 0x100;

         case 62: // LD A,n
            this.pairOneHigh = this.fetchByte();
            return 0x1C0;

         case 63: // CCF
            // Flips only carry.
            this.pairOneLow ^= 0x1;
            return 0x100;

         case 64: // LD B,B
            return 0x100;

         case 65: // LD B,C
            this.pairTwoHigh = this.pairTwoLow;
            return 0x100;

         case 66: // LD B,D
            this.pairTwoHigh = this.pairThreeHigh;
            return 0x100;

         case 67: // LD B,E
            this.pairTwoHigh = this.pairThreeLow;
            return 0x100;

         case 68: // LD B,H
            this.pairTwoHigh = this.pairFourHigh;
            return 0x100;

         case 69: // LD B,L
            this.pairTwoHigh = this.pairFourLow;
            return 0x100;

         case 70: // LD B,(HL)
            this.pairTwoHigh = this.activeChannel.read((this.pairFourHigh << 8) | this.pairFourLow);
            return 0x1C0;

         case 71: // LD B,A
            this.pairTwoHigh = this.pairOneHigh;
            return 0x100;

         case 72: // LD C,B
            this.pairTwoLow = this.pairTwoHigh;
            return 0x100;

         case 73: // LD C,C
            return 0x100;

         case 74: // LD C,D
            this.pairTwoLow = this.pairThreeHigh;
            return 0x100;

         case 75: // LD C,E
            this.pairTwoLow = this.pairThreeLow;
            return 0x100;

         case 76: // LD C,H
            this.pairTwoLow = this.pairFourHigh;
            return 0x100;

         case 77: // LD C,L
            this.pairTwoLow = this.pairFourLow;
            return 0x100;

         case 78: // LD C,(HL)
            this.pairTwoLow = this.activeChannel.read((this.pairFourHigh << 8) | this.pairFourLow);
            return 0x1C0;

         case 79: // LD C,A
            this.pairTwoLow = this.pairOneHigh;
            return 0x100;

         case 80: // LD D,B
            this.pairThreeHigh = this.pairTwoHigh;
            return 0x100;

         case 81: // LD D,C
            this.pairThreeHigh = this.pairTwoLow;
            return 0x100;

         case 82: // LD D,D
            return 0x100;

         case 83: // LD D,E
            this.pairThreeHigh = this.pairThreeLow;
            return 0x100;

         case 84: // LD D,H
            this.pairThreeHigh = this.pairFourHigh;
            return 0x100;

         case 85: // LD D,L
            this.pairThreeHigh = this.pairFourLow;
            return 0x100;

         case 86: // LD D,(HL)
            this.pairThreeHigh = this.activeChannel.read((this.pairFourHigh << 8) | this.pairFourLow);
            return 0x1C0;

         case 87: // LD D,A
            this.pairThreeHigh = this.pairOneHigh;
            return 0x100;

         case 88: // LD E,B
            this.pairThreeLow = this.pairTwoHigh;
            return 0x100;

         case 89: // LD E,C
            this.pairThreeLow = this.pairTwoLow;
            return 0x100;

         case 90: // LD E,D
            this.pairThreeLow = this.pairThreeHigh;
            return 0x100;

         case 91: // LD E,E
            return 0x100;

         case 92: // LD E,H
            this.pairThreeLow = this.pairFourHigh;
            return 0x100;

         case 93: // LD E,L
            this.pairThreeLow = this.pairFourLow;
            return 0x100;

         case 94: // LD E,(HL)
            this.pairThreeLow = this.activeChannel.read((this.pairFourHigh << 8) | this.pairFourLow);
            return 0x1C0;

         case 95: // LD E,A
            this.pairThreeLow = this.pairOneHigh;
            return 0x100;

         case 96: // LD H,B
            this.pairFourHigh = this.pairTwoHigh;
            return 0x100;

         case 97: // LD H,C
            this.pairFourHigh = this.pairTwoLow;
            return 0x100;

         case 98: // LD H,D
            this.pairFourHigh = this.pairThreeHigh;
            return 0x100;

         case 99: // LD H,E
            this.pairFourHigh = this.pairThreeLow;
            return 0x100;

         case 100: // LD H,H
            return 0x100;

         case 101: // LD H,L
            this.pairFourHigh = this.pairFourLow;
            return 0x100;

         case 102: // LD H,(HL)
            this.pairFourHigh = this.activeChannel.read((this.pairFourHigh << 8) | this.pairFourLow);
            return 0x1C0;

         case 103: // LD H,A
            this.pairFourHigh = this.pairOneHigh;
            return 0x100;

         case 104: // LD L,B
            this.pairFourLow = this.pairTwoHigh;
            return 0x100;

         case 105: // LD L,C
            this.pairFourLow = this.pairTwoLow;
            return 0x100;

         case 106: // LD L,D
            this.pairFourLow = this.pairThreeHigh;
            return 0x100;

         case 107: // LD L,E
            this.pairFourLow = this.pairThreeLow;
            return 0x100;

         case 108: // LD L,H
            this.pairFourLow = this.pairFourHigh;
            return 0x100;

         case 109: // LD L,L
            return 0x100;

         case 110: // LD L,(HL)
            this.pairFourLow = this.activeChannel.read((this.pairFourHigh << 8) | this.pairFourLow);
            return 0x1C0;

         case 111: // LD L,A
            this.pairFourLow = this.pairOneHigh;
            return 0x100;

         case 112: // LD (HL),B
            this.activeChannel.write((this.pairFourHigh << 8) | this.pairFourLow, this.pairTwoHigh);
            return 0x1C0;

         case 113: // LD (HL),C
            this.activeChannel.write((this.pairFourHigh << 8) | this.pairFourLow, this.pairTwoLow);
            return 0x1C0;

         case 114: // LD (HL),D
            this.activeChannel.write((this.pairFourHigh << 8) | this.pairFourLow, this.pairThreeHigh);
            return 0x1C0;

         case 115: // LD (HL),E
            this.activeChannel.write((this.pairFourHigh << 8) | this.pairFourLow, this.pairThreeLow);
            return 0x1C0;

         case 116: // LD (HL),H
            this.activeChannel.write((this.pairFourHigh << 8) | this.pairFourLow, this.pairFourHigh);
            return 0x1C0;

         case 117: // LD (HL),L
            this.activeChannel.write((this.pairFourHigh << 8) | this.pairFourLow, this.pairFourLow);
            return 0x1C0;

         case 118: // HALT
            this.halted = true;
            // Moves PC back onto the HALT opcode so that each later call runs HALT again until an
            // interrupt entry steps past it.
            this.programCounter = (this.programCounter - 1) & 0xFFFF;
            return 0x140;

         case 119: // LD (HL),A
            this.activeChannel.write((this.pairFourHigh << 8) | this.pairFourLow, this.pairOneHigh);
            return 0x1C0;

         case 120: // LD A,B
            this.pairOneHigh = this.pairTwoHigh;
            return 0x100;

         case 121: // LD A,C
            this.pairOneHigh = this.pairTwoLow;
            return 0x100;

         case 122: // LD A,D
            this.pairOneHigh = this.pairThreeHigh;
            return 0x100;

         case 123: // LD A,E
            this.pairOneHigh = this.pairThreeLow;
            return 0x100;

         case 124: // LD A,H
            this.pairOneHigh = this.pairFourHigh;
            return 0x100;

         case 125: // LD A,L
            this.pairOneHigh = this.pairFourLow;
            return 0x100;

         case 126: // LD A,(HL)
            this.pairOneHigh = this.activeChannel.read((this.pairFourHigh << 8) | this.pairFourLow);
            return 0x1C0;

         case 127: // LD A,A
            return 0x100;

         case 128: // ADD A,B
            this.addA(this.pairTwoHigh);
            return 0x100;

         case 129: // ADD A,C
            this.addA(this.pairTwoLow);
            return 0x100;

         case 130: // ADD A,D
            this.addA(this.pairThreeHigh);
            return 0x100;

         case 131: // ADD A,E
            this.addA(this.pairThreeLow);
            return 0x100;

         case 132: // ADD A,H
            this.addA(this.pairFourHigh);
            return 0x100;

         case 133: // ADD A,L
            this.addA(this.pairFourLow);
            return 0x100;

         case 134: // ADD A,(HL)
            this.addA(this.activeChannel.read((this.pairFourHigh << 8) | this.pairFourLow));
            return 0x1C0;

         case 135: // ADD A,A
            this.addA(this.pairOneHigh);
            return 0x100;

         case 136: // ADC A,B
            this.adcA(this.pairTwoHigh);
            return 0x100;

         case 137: // ADC A,C
            this.adcA(this.pairTwoLow);
            return 0x100;

         case 138: // ADC A,D
            this.adcA(this.pairThreeHigh);
            return 0x100;

         case 139: // ADC A,E
            this.adcA(this.pairThreeLow);
            return 0x100;

         case 140: // ADC A,H
            this.adcA(this.pairFourHigh);
            return 0x100;

         case 141: // ADC A,L
            this.adcA(this.pairFourLow);
            return 0x100;

         case 142: // ADC A,(HL)
            this.adcA(this.activeChannel.read((this.pairFourHigh << 8) | this.pairFourLow));
            return 0x1C0;

         case 143: // ADC A,A
            this.adcA(this.pairOneHigh);
            return 0x100;

         case 144: // SUB B
            this.subA(this.pairTwoHigh);
            return 0x100;

         case 145: // SUB C
            this.subA(this.pairTwoLow);
            return 0x100;

         case 146: // SUB D
            this.subA(this.pairThreeHigh);
            return 0x100;

         case 147: // SUB E
            this.subA(this.pairThreeLow);
            return 0x100;

         case 148: // SUB H
            this.subA(this.pairFourHigh);
            return 0x100;

         case 149: // SUB L
            this.subA(this.pairFourLow);
            return 0x100;

         case 150: // SUB (HL)
            this.subA(this.activeChannel.read((this.pairFourHigh << 8) | this.pairFourLow));
            return 0x1C0;

         case 151: // SUB A
            this.subA(this.pairOneHigh);
            return 0x100;

         case 152: // SBC B
            this.sbcA(this.pairTwoHigh);
            return 0x100;

         case 153: // SBC C
            this.sbcA(this.pairTwoLow);
            return 0x100;

         case 154: // SBC D
            this.sbcA(this.pairThreeHigh);
            return 0x100;

         case 155: // SBC E
            this.sbcA(this.pairThreeLow);
            return 0x100;

         case 156: // SBC H
            this.sbcA(this.pairFourHigh);
            return 0x100;

         case 157: // SBC L
            this.sbcA(this.pairFourLow);
            return 0x100;

         case 158: // SBC (HL)
            this.sbcA(this.activeChannel.read((this.pairFourHigh << 8) | this.pairFourLow));
            return 0x1C0;

         case 159: // SBC A
            this.sbcA(this.pairOneHigh);
            return 0x100;

         case 160: // AND B
            // The compound assignment updates A before the call, so andA sees the new A. A = 0x0F
            // AND B = 0x3C gives A = 0x0C and flags 0x16 plus any old 0x20.
            this.andA(this.pairOneHigh &= this.pairTwoHigh);
            return 0x100;

         case 161: // AND C
            this.andA(this.pairOneHigh &= this.pairTwoLow);
            return 0x100;

         case 162: // AND D
            this.andA(this.pairOneHigh &= this.pairThreeHigh);
            return 0x100;

         case 163: // AND E
            this.andA(this.pairOneHigh &= this.pairThreeLow);
            return 0x100;

         case 164: // AND H
            this.andA(this.pairOneHigh &= this.pairFourHigh);
            return 0x100;

         case 165: // AND L
            this.andA(this.pairOneHigh &= this.pairFourLow);
            return 0x100;

         case 166: // AND (HL)
            this.andA(this.pairOneHigh &= this.activeChannel.read((this.pairFourHigh << 8) | this.pairFourLow));
            return 0x1C0;

         case 167: // AND A
            // A AND A leaves A unchanged, so only the flags are rebuilt.
            this.andA(this.pairOneHigh);
            return 0x100;

         case 168: // XOR B
            this.xorOrA(this.pairOneHigh ^= this.pairTwoHigh);
            return 0x100;

         case 169: // XOR C
            this.xorOrA(this.pairOneHigh ^= this.pairTwoLow);
            return 0x100;

         case 170: // XOR D
            this.xorOrA(this.pairOneHigh ^= this.pairThreeHigh);
            return 0x100;

         case 171: // XOR E
            this.xorOrA(this.pairOneHigh ^= this.pairThreeLow);
            return 0x100;

         case 172: // XOR H
            this.xorOrA(this.pairOneHigh ^= this.pairFourHigh);
            return 0x100;

         case 173: // XOR L
            this.xorOrA(this.pairOneHigh ^= this.pairFourLow);
            return 0x100;

         case 174: // XOR (HL)
            this.xorOrA(this.pairOneHigh ^= this.activeChannel.read((this.pairFourHigh << 8) | this.pairFourLow));
            return 0x1C0;

         case 175: // XOR A
            // A is cleared directly; flags become 0x46 plus any old 0x20.
            this.pairOneHigh = 0;
            this.xorOrA(0);
            return 0x100;

         case 176: // OR B
            this.xorOrA(this.pairOneHigh |= this.pairTwoHigh);
            return 0x100;

         case 177: // OR C
            this.xorOrA(this.pairOneHigh |= this.pairTwoLow);
            return 0x100;

         case 178: // OR D
            this.xorOrA(this.pairOneHigh |= this.pairThreeHigh);
            return 0x100;

         case 179: // OR E
            this.xorOrA(this.pairOneHigh |= this.pairThreeLow);
            return 0x100;

         case 180: // OR H
            this.xorOrA(this.pairOneHigh |= this.pairFourHigh);
            return 0x100;

         case 181: // OR L
            this.xorOrA(this.pairOneHigh |= this.pairFourLow);
            return 0x100;

         case 182: // OR (HL)
            this.xorOrA(this.pairOneHigh |= this.activeChannel.read((this.pairFourHigh << 8) | this.pairFourLow));
            return 0x1C0;

         case 183: // OR A
            this.xorOrA(this.pairOneHigh);
            return 0x100;

         case 184: // CP B
            this.cpA(this.pairTwoHigh);
            return 0x100;

         case 185: // CP C
            this.cpA(this.pairTwoLow);
            return 0x100;

         case 186: // CP D
            this.cpA(this.pairThreeHigh);
            return 0x100;

         case 187: // CP E
            this.cpA(this.pairThreeLow);
            return 0x100;

         case 188: // CP H
            this.cpA(this.pairFourHigh);
            return 0x100;

         case 189: // CP L
            this.cpA(this.pairFourLow);
            return 0x100;

         case 190: // CP (HL)
            this.cpA(this.activeChannel.read((this.pairFourHigh << 8) | this.pairFourLow));
            return 0x1C0;

         case 191: // CP A
            this.cpA(this.pairOneHigh);
            return 0x100;

         case 192: // RET NZ
            // Conditional returns test one flag bit: 0x40 zero, 0x01 carry, 0x04 parity, 0x80
            // sign. When not taken, SP and PC stay where they are and PC continues after the
            // opcode.
            if ((this.pairOneLow & 0x40) == 0x40) {
               return 0x180;
            }

            // popWord reads the low byte at SP and the high byte at SP + 1, the order pushPc
            // stored them in.
            this.programCounter = this.popWord();
            return 0x300;

         case 193: // POP BC
            this.pairTwoLow = this.popByte();
            this.pairTwoHigh = this.popByte();
            return 0x280;

         case 194: // JP NZ,nn
            return this.jumpIf((this.pairOneLow & 0x40) == 0);

         case 195: // JP nn
            // Reads the target directly at PC without stepping past it, because PC is replaced
            // anyway.
            this.programCounter = this.activeChannel.read(this.programCounter) | (this.activeChannel.read((this.programCounter + 1) & 0xFFFF) << 8);
            return 0x280;

         case 196: // CALL NZ,nn
            // fetchWord runs before the test, so a call that is not taken still leaves PC past
            // both operand bytes.
            command = this.fetchWord();

            if ((this.pairOneLow & 0x40) == 0x40) {
               return 0x240;
            }

            this.pushPc();
            this.programCounter = command;
            return 0x480;

         case 197: // PUSH BC
            // pushWord puts B at SP - 1 and C at SP - 2, so POP BC, which reads C first, restores
            // the same pair.
            this.pushWord(this.pairTwoLow, this.pairTwoHigh);
            return 0x300;

         case 198: // ADD A,n
            this.addA(this.fetchByte());
            return 0x1C0;

         case 199: // RST 00H
            this.pushPc();
            this.programCounter = 0x00;
            return 0x300;

         case 200: // RET Z
            if ((this.pairOneLow & 0x40) == 0) {
               return 0x180;
            }

            this.programCounter = this.popWord();
            return 0x300;

         case 201: // RET
            this.programCounter = this.popWord();
            return 0x280;

         case 202: // JP Z,nn
            return this.jumpIf((this.pairOneLow & 0x40) == 0x40);

         case 203: // RST 40H if overflow flag (0x02) set
            if ((this.pairOneLow & 0x2) == 0) {
               return 0x180;
            }

            this.pushPc();
            this.programCounter = 0x40;
            return 0x300;

         case 204: // CALL Z,nn
            command = this.fetchWord();

            if ((this.pairOneLow & 0x40) == 0) {
               return 0x240;
            }

            this.pushPc();
            this.programCounter = command;
            return 0x480;

         case 205: // CALL nn
            command = this.fetchWord();
            this.pushPc();
            this.programCounter = command;
            return 0x480;

         case 206: // ADC A,n
            this.adcA(this.fetchByte());
            return 0x1C0;

         case 207: // RST 08H
            this.pushPc();
            this.programCounter = 0x08;
            return 0x300;

         case 208: // RET NC
            if ((this.pairOneLow & 0x1) == 0x1) {
               return 0x180;
            }

            this.programCounter = this.popWord();
            return 0x300;

         case 209: // POP DE
            this.pairThreeLow = this.popByte();
            this.pairThreeHigh = this.popByte();
            return 0x280;

         case 210: // JP NC,nn
            return this.jumpIf((this.pairOneLow & 0x1) == 0);

         case 211: // OUT
            // The port number is the immediate byte alone; A is the value sent to activeBus.
            this.activeBus.write(this.fetchByte(), this.pairOneHigh);
            return 0x280;

         case 212: // CALL NC,nn
            command = this.fetchWord();

            if ((this.pairOneLow & 0x1) == 0x1) {
               return 0x240;
            }

            this.pushPc();
            this.programCounter = command;
            return 0x480;

         case 213: // PUSH DE
            this.pushWord(this.pairThreeLow, this.pairThreeHigh);
            return 0x300;

         case 214: // SUB n
            this.subA(this.fetchByte());
            return 0x1C0;

         case 215: // RST 10H
            this.pushPc();
            this.programCounter = 0x10;
            return 0x300;

         case 216: // RET C
            if ((this.pairOneLow & 0x1) == 0) {
               return 0x180;
            }

            this.programCounter = this.popWord();
            return 0x300;

         case 217: // LD (DE),HL
            command = (this.pairThreeHigh << 8) | this.pairThreeLow;
            this.activeChannel.write(command, this.pairFourLow);
            this.activeChannel.write((command + 1) & 0xFFFF, this.pairFourHigh);
            return 0x280;

         case 218: // JP C,nn
            return this.jumpIf((this.pairOneLow & 0x1) == 0x1);

         case 219: // IN
            // Reads the port named by the immediate byte through activeBus into A; flags are
            // unchanged.
            this.pairOneHigh = this.activeBus.read(this.fetchByte());
            return 0x280;

         case 220: // CALL C,nn
            command = this.fetchWord();

            if ((this.pairOneLow & 0x1) == 0) {
               return 0x240;
            }

            this.pushPc();
            this.programCounter = command;
            return 0x480;

         case 221: // JP nn if flag 0x20 clear
            // Same jump as the others in this group, conditioned on flag 0x20, which the 16-bit
            // increments, decrements, addHl and HL -= BC can change.
            return this.jumpIf((this.pairOneLow & 0x20) == 0);

         case 222: // SBC n
            this.sbcA(this.fetchByte());
            return 0x1C0;

         case 223: // RST 18H
            this.pushPc();
            this.programCounter = 0x18;
            return 0x300;

         case 224: // RET PO
            if ((this.pairOneLow & 0x4) == 0x4) {
               return 0x180;
            }

            this.programCounter = this.popWord();
            return 0x300;

         case 225: // POP HL
            this.pairFourLow = this.popByte();
            this.pairFourHigh = this.popByte();
            return 0x280;

         case 226: // JP PO,nn
            return this.jumpIf((this.pairOneLow & 0x4) == 0);

         case 227: // EX (SP),HL
            // Swaps L with the byte at SP and H with the byte at SP + 1; SP itself is unchanged,
            // and SP + 1 wraps at 0xFFFF.
            command = (this.stackPointer + 1) & 0xFFFF;
            mask = this.activeChannel.read(this.stackPointer);
            this.activeChannel.write(this.stackPointer, this.pairFourLow);
            this.pairFourLow = mask;
            mask = this.activeChannel.read(command);
            this.activeChannel.write(command, this.pairFourHigh);
            this.pairFourHigh = mask;
            return 0x400;

         case 228: // CALL PO,nn
            command = this.fetchWord();

            if ((this.pairOneLow & 0x4) == 0x4) {
               return 0x240;
            }

            this.pushPc();
            this.programCounter = command;
            return 0x480;

         case 229: // PUSH HL
            this.pushWord(this.pairFourLow, this.pairFourHigh);
            return 0x300;

         case 230: // AND n
            this.andA(this.pairOneHigh &= this.fetchByte());
            return 0x1C0;

         case 231: // RST 20H
            this.pushPc();
            this.programCounter = 0x20;
            return 0x300;

         case 232: // RET PE
            if ((this.pairOneLow & 0x4) == 0) {
               return 0x180;
            }

            this.programCounter = this.popWord();
            return 0x300;

         case 233: // JP HL
            // PC takes HL directly; no operand is read.
            this.programCounter = (this.pairFourHigh << 8) | this.pairFourLow;
            return 0x180;

         case 234: // JP PE,nn
            return this.jumpIf((this.pairOneLow & 0x4) == 0x4);

         case 235: // EX DE,HL
            // command is reused as a temporary for the byte swaps; flags are unchanged.
            command = this.pairThreeHigh;
            this.pairThreeHigh = this.pairFourHigh;
            this.pairFourHigh = command;
            command = this.pairThreeLow;
            this.pairThreeLow = this.pairFourLow;
            this.pairFourLow = command;
            return 0x100;

         case 236: // CALL PE,nn
            command = this.fetchWord();

            if ((this.pairOneLow & 0x4) == 0) {
               return 0x240;
            }

            this.pushPc();
            this.programCounter = command;
            return 0x480;

         case 237: // LD HL,(DE)
            command = (this.pairThreeHigh << 8) | this.pairThreeLow;
            this.pairFourLow = this.activeChannel.read(command);
            this.pairFourHigh = this.activeChannel.read((command + 1) & 0xFFFF);
            return 0x280;

         case 238: // XOR n
            this.xorOrA(this.pairOneHigh ^= this.fetchByte());
            return 0x1C0;

         case 239: // RST 28H
            this.pushPc();
            this.programCounter = 0x28;
            return 0x300;

         case 240: // RET P
            if ((this.pairOneLow & 0x80) == 0x80) {
               return 0x180;
            }

            this.programCounter = this.popWord();
            return 0x300;

         case 241: // POP AF
            // The lower stack byte is the flag byte, as PUSH AF stores it, and masking with 0xF7
            // keeps 0x08 clear whatever the stack held.
            this.pairOneLow = this.popByte() & 0xF7;
            this.pairOneHigh = this.popByte();
            return 0x280;

         case 242: // JP P,nn
            return this.jumpIf((this.pairOneLow & 0x80) == 0);

         case 243: // DI
            // Also clears interruptPending, so an interrupt found during this instruction is not
            // entered.
            this.interruptEnable = this.interruptFlags = 0;
            this.interruptPending = false;
            return 0x100;

         case 244: // CALL P,nn
            command = this.fetchWord();

            if ((this.pairOneLow & 0x80) == 0x80) {
               return 0x240;
            }

            this.pushPc();
            this.programCounter = command;
            return 0x480;

         case 245: // PUSH AF
            // Flag byte goes to the lower address and A to the higher, matching POP AF.
            this.pushWord(this.pairOneLow, this.pairOneHigh);
            return 0x300;

         case 246: // OR n
            this.xorOrA(this.pairOneHigh |= this.fetchByte());
            return 0x1C0;

         case 247: // RST 30H
            this.pushPc();
            this.programCounter = 0x30;
            return 0x300;

         case 248: // RET M
            if ((this.pairOneLow & 0x80) == 0) {
               return 0x180;
            }

            this.programCounter = this.popWord();
            return 0x300;

         case 249: // LD SP,HL
            this.stackPointer = (this.pairFourHigh << 8) | this.pairFourLow;
            return 0x180;

         case 250: // JP M,nn
            return this.jumpIf((this.pairOneLow & 0x80) == 0x80);

         case 251: // EI
            // Setting interruptEnable to 8 is what makes the next checkFlag call receive false for
            // its first argument.
            this.interruptEnable = 8;
            this.interruptFlags = 0x8;
            return 0x100;

         case 252: // CALL M,nn
            command = this.fetchWord();

            if ((this.pairOneLow & 0x80) == 0) {
               return 0x240;
            }

            this.pushPc();
            this.programCounter = command;
            return 0x480;

         case 253: // JP nn if flag 0x20 set
            return this.jumpIf((this.pairOneLow & 0x20) == 0x20);

         case 254: // CP n
            this.cpA(this.fetchByte());
            return 0x1C0;

         case 255: // RST 38H
            this.pushPc();
            this.programCounter = 0x38;
            return 0x300;
      }

      // Reached only if decode yields a value outside 0..255, since every value in that range has
      // a case that returns.
      return 0x100;
   }

   /**
    * Maps a fetched opcode to the case that runs it; this core runs every opcode as itself.
    */
   protected int decode(int opcode) {
      return opcode;
   }

   /**
    * Reads the byte at PC and advances PC by one, wrapping 0xFFFF to 0x0000.
    */
   private int fetchByte() {
      int command = this.programCounter++;
      this.programCounter &= 0xFFFF;
      return this.activeChannel.read(command);
   }

   /**
    * Reads a little-endian word at PC and advances PC by two; an operand starting at 0xFFFF takes
    * its high byte from 0x0000.
    */
   private int fetchWord() {
      int command = this.programCounter;
      this.programCounter += 2;
      this.programCounter &= 0xFFFF;
      return this.activeChannel.read(command) | (this.activeChannel.read((command + 1) & 0xFFFF) << 8);
   }

   /**
    * Taken: PC becomes the little-endian operand. Not taken: PC steps over the two operand bytes,
    * so PC = 0x1234 becomes 0x1236.
    */
   private int jumpIf(boolean flag) {
      int command = this.programCounter;

      if (flag) {
         this.programCounter = this.activeChannel.read(command) | (this.activeChannel.read((command + 1) & 0xFFFF) << 8);
         return 0x280;
      }

      // The untaken path touches both operand addresses with peek instead of read before skipping
      // them.
      this.activeChannel.peek(command);
      this.activeChannel.peek((command + 1) & 0xFFFF);
      this.programCounter = (this.programCounter + 2) & 0xFFFF;
      return 0x1C0;
   }

   /**
    * Reads the byte at SP, then moves SP up one with wrap.
    */
   private int popByte() {
      int command = this.stackPointer++;
      this.stackPointer &= 0xFFFF;
      return this.activeChannel.read(command);
   }

   /**
    * Reads the low byte at SP and the high byte at SP + 1, then moves SP up two; SP = 0xFFFE reads
    * 0xFFFE and 0xFFFF and wraps to 0x0000.
    */
   private int popWord() {
      int command = this.stackPointer;
      this.stackPointer += 2;
      this.stackPointer &= 0xFFFF;
      return this.activeChannel.read(command) | (this.activeChannel.read((command + 1) & 0xFFFF) << 8);
   }

   /**
    * Writes the high byte at SP - 1 and the low byte at SP - 2, then leaves SP at SP - 2. From SP
    * = 0x0000 this writes 0xFFFF and 0xFFFE and SP becomes 0xFFFE.
    */
   private void pushWord(int low, int high) {
      this.activeChannel.write((this.stackPointer - 1) & 0xFFFF, high);
      this.activeChannel.write(this.stackPointer = (this.stackPointer - 2) & 0xFFFF, low);
   }

   /**
    * Pushes PC high byte then low byte like pushWord. Callers have already advanced PC past the
    * instruction, so the stored value is the return address.
    */
   private void pushPc() {
      this.activeChannel.write((this.stackPointer - 1) & 0xFFFF, this.programCounter >>> 8);
      this.activeChannel.write(this.stackPointer = (this.stackPointer - 2) & 0xFFFF, this.programCounter & 0xFF);
   }

   /**
    * Example inc8(0xFF): the table entry is 0x0055, so the result is 0x00 and the flags are zero
    * 0x40, half carry 0x10 and parity 0x04 plus the old carry. The table's carry bit is dropped by
    * & 0xFE.
    */
   private int inc8(int value) {
      value = incFlags[value];
      // Only carry is kept from the old flags; every other bit, half carry 0x10 too, comes from the
      // table.
      this.pairOneLow = (this.pairOneLow & 0x01) | (value & 0xFE);
      return value >>> 8;
   }

   /**
    * Example dec8(0x00): the entry is 0xFFB5, so the result is 0xFF and the flags are 0x80, 0x20,
    * 0x10 and 0x04 plus the old carry, with the table's borrow dropped.
    */
   private int dec8(int value) {
      value = decFlags[value];
      this.pairOneLow = (this.pairOneLow & 0x01) | (value & 0xFE);
      return value >>> 8;
   }

   /**
    * Replaces the whole flag byte, carry included, from the table. A = 0x7F plus 0x01 gives A =
    * 0x80 and flags 0x92: sign, half carry and overflow.
    */
   private void addA(int value) {
      value = addFlagsNoCarry[value][this.pairOneHigh];
      this.pairOneLow = value & 0xFF;
      this.pairOneHigh = value >>> 8;
   }

   private void adcA(int value) {
      // The old carry bit selects the carry-in row, so carry feeds the sum without a separate add.
      value = addFlags[this.pairOneLow & 0x1][value][this.pairOneHigh];
      this.pairOneLow = value & 0xFF;
      this.pairOneHigh = value >>> 8;
   }

   /**
    * Like addA with the subtract table; A = 0x00 minus 0x01 gives A = 0xFF and flags 0xB5.
    */
   private void subA(int value) {
      value = subFlagsNoCarry[value][this.pairOneHigh];
      this.pairOneLow = value & 0xFF;
      this.pairOneHigh = value >>> 8;
   }

   private void sbcA(int value) {
      // The old carry bit selects the borrow-in row.
      value = subFlags[this.pairOneLow & 0x1][value][this.pairOneHigh];
      this.pairOneLow = value & 0xFF;
      this.pairOneHigh = value >>> 8;
   }

   /**
    * Looks up the same entry as subA but keeps only the flag byte, so A is unchanged. A = 0x05
    * compared with 0x05 gives flags 0x44.
    */
   private void cpA(int value) {
      this.pairOneLow = subFlagsNoCarry[value][this.pairOneHigh] & 0xFF;
   }

   private void addHl(int value) {
      // value becomes HL plus a 16-bit operand, so it can reach 0x1FFFE and bit 16 is the carry
      // out.
      value = ((this.pairFourHigh << 8) | this.pairFourLow) + value;
      // 0xD6 keeps sign, zero, half carry, parity and 0x02, and clears 0x20, 0x08 and carry. Bit
      // 16 then sets both carry and 0x20: HL = 0xFFFF plus 1 gives HL = 0x0000 with 0x21 set.
      this.pairOneLow = (this.pairOneLow & 0xD6) | (value >>> 16) | ((value & 0x10000) >>> 11);
      this.pairFourHigh = (value >>> 8) & 0xFF;
      this.pairFourLow = value & 0xFF;
      this.activeChannel.end();
   }

   /**
    * Only 0x20 survives from the old flags; carry is cleared because the table never sets it, and
    * half carry is always set.
    */
   private void andA(int value) {
      this.pairOneLow = (this.pairOneLow & 0x20) | logicFlagsHalf[value];
   }

   /**
    * As andA but without half carry; used for both XOR and OR.
    */
   private void xorOrA(int value) {
      this.pairOneLow = (this.pairOneLow & 0x20) | logicFlags[value];
   }

   @Override
   public final int getType2() {
      return 2;
   }

   /**
    * Maps a condition name prefix to 0..7, and anything else to -1. With rowIndex -1, only the IM:0
    * and IM:1 prefixes are accepted.
    */
   @Override
   public final int lookupValue(String name, int rowIndex) {
      int result;

      // Checks run in order and the first matching prefix wins: "MW1" gives 4, and "IM:10" gives
      // 1. A null name throws NullPointerException from startsWith.
      if (name.startsWith("IM:0")) {
         result = 0;
      }
      else if (name.startsWith("IM:1")) {
         result = 1;
      }
      else if (name.startsWith("M1")) {
         result = 2;
      }
      else if (name.startsWith("MR")) {
         result = 3;
      }
      else if (name.startsWith("MW")) {
         result = 4;
      }
      else if (name.startsWith("PC")) {
         result = 5;
      }
      else if (name.startsWith("IN")) {
         result = 6;
      }
      else if (name.startsWith("OT")) {
         result = 7;
      }
      else {
         return -1;
      }

      // A matched prefix other than IM:0 or IM:1, such as "PC", returns -1 when rowIndex is -1 and
      // 5 otherwise.
      if (rowIndex == -1 && result != 0 && result != 1) {
         return -1;
      }

      return result;
   }

   @Override
   public final int getCount() {
      // The snapshot happens before readMode, so core sees the state as it was before this step.
      if (this.pending) {
         // Passes whether EI is in effect, and either the interrupt that baseState would hand out
         // next or -1 when nothing is pending.
         core.record(this.interruptEnable == 8, this.interruptPending ? this.baseState.peekInterrupt() : -1);

         // Slot order is PC, SP, A, flags, B, C, D, E, H, L.
         this.core.values[0] = this.programCounter;
         this.core.values[1] = this.stackPointer;
         this.core.values[2] = this.pairOneHigh;
         this.core.values[3] = this.pairOneLow;
         this.core.values[4] = this.pairTwoHigh;
         this.core.values[5] = this.pairTwoLow;
         this.core.values[6] = this.pairThreeHigh;
         this.core.values[7] = this.pairThreeLow;
         this.core.values[8] = this.pairFourHigh;
         this.core.values[9] = this.pairFourLow;
      }

      return this.readMode();
   }

   @Override
   public final int getRange(int key, int data) {
      // Only for key 10 (AF), bit 0x08 of data is cleared before delegating.
      if (key == 10) {
         // Example: data 0x12FF becomes 0x12F7 before delegating, so a value set from outside
         // cannot put bit 0x08 into the flag byte.
         data &= 0xFFF7;
      }

      return super.getRange(key, data);
   }
}
