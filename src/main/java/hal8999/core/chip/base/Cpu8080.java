package hal8999.core.chip.base;

import hal8999.chip.base.Bus;
import hal8999.chip.base.Channel;
import hal8999.chip.base.ChipState;
import hal8999.chip.base.Cpu8085;
import hal8999.terminal.AppUtil;

/**
 * The 8080 core of MP-80 and MP-80BS. It runs the 8085 core's instructions, except that the
 * 8085-only opcodes act as their 8080 aliases (RIM, SIM and 0x08-0x38 as NOP, 0xCB as JMP, 0xD9
 * as RET, 0xDD/0xED/0xFD as CALL), the flag byte keeps bit 1 set and bits 3 and 5 clear, and the
 * cycle counts are the 8080's.
 */
public final class Cpu8080 extends Cpu8085 {

   /** Markers of the conditional forms whose count depends on the branch taken. */
   private static final int CALL_IF = 1, JUMP_IF = 2;

   /**
    * 8080 T-states minus 8085 T-states per opcode, shifted by 6 like the counts readMode returns.
    */
   private static final int[] DELTA = new int[256];

   /** The opcode decode mapped, or -1 while an interrupt is entered. */
   private int opcode;

   static {
      for (int op = 0x40; op < 0x80; op++) {
         // MOV r,r: 5 T instead of 4; the forms with M take 7 T on both.
         if ((op & 0x07) != 6 && (op & 0x38) != 0x30) DELTA[op] = 0x40;
      }
      DELTA[0x76] = 0x80;                         // HLT: 7 T instead of 5
      for (int r = 0; r < 8; r++) {
         if (r != 6) {
            DELTA[0x04 | r << 3] = 0x40;          // INR r: 5 T
            DELTA[0x05 | r << 3] = 0x40;          // DCR r: 5 T
         }
         DELTA[0xC0 | r << 3] = -0x40;            // Rcc: 5/11 T instead of 6/12
         DELTA[0xC2 | r << 3] = JUMP_IF;          // Jcc: 10 T either way
         DELTA[0xC4 | r << 3] = CALL_IF;          // Ccc: 11/17 T instead of 9/18
         DELTA[0xC7 | r << 3] = -0x40;            // RST: 11 T
      }
      for (int p = 0; p < 4; p++) {
         DELTA[0x03 | p << 4] = -0x40;            // INX: 5 T instead of 6
         DELTA[0x0B | p << 4] = -0x40;            // DCX
         DELTA[0xC5 | p << 4] = -0x40;            // PUSH: 11 T instead of 12
      }
      DELTA[0xCD] = -0x40;                        // CALL: 17 T
      DELTA[0xE3] = 0x80;                         // XTHL: 18 T instead of 16
      DELTA[0xE9] = -0x40;                        // PCHL: 5 T
      DELTA[0xF9] = -0x40;                        // SPHL: 5 T
   }

   public Cpu8080(ChipState state, Channel channel, Bus bus) {
      super(state, channel, bus);
      AppUtil.setInfo("CPU", "uPD8080");
      pairOneLow = 0x02;
   }

   @Override
   protected int decode(int op) {
      switch (op) {
         case 0x08: case 0x10: case 0x18: case 0x20: case 0x28: case 0x30: case 0x38:
            op = 0x00;
            break;
         case 0xCB:
            op = 0xC3;
            break;
         case 0xD9:
            op = 0xC9;
            break;
         case 0xDD: case 0xED: case 0xFD:
            op = 0xCD;
            break;
      }
      return opcode = op;
   }

   @Override
   public int readMode() {
      opcode = -1;
      int cycles = super.readMode();
      pairOneLow = (pairOneLow & 0xD5) | 0x02;
      if (opcode < 0) return cycles;
      int d = DELTA[opcode];
      if (d == CALL_IF) return cycles == 0x240 ? 0x2C0 : 0x440;
      if (d == JUMP_IF) return 0x280;
      return cycles + d;
   }
}
