package hal8999.core.chip.base;

import static org.junit.Assert.assertEquals;

import hal8999.chip.base.AbstractChip;
import hal8999.chip.base.Bus;
import hal8999.chip.base.Channel;
import hal8999.chip.base.ChipState;
import hal8999.chip.base.Cpu8085;
import hal8999.m80.machine.ControlPort;
import hal8999.m80.machine.Mitec85aControlPort;

import org.junit.Test;

/**
 * The 8085 core (Cpu8085) and the 8080 core (Cpu8080) on the same programs: results, flag bytes,
 * the 8085-only opcodes, T-states, and the 8085 interrupt priorities.
 */
public class CpuCoresTest {

   static final class Ram extends Channel {
      final int[] m = new int[0x10000];
      protected int read(int a) { return m[a & 0xFFFF]; }
      protected int transform(int a) { return m[a & 0xFFFF]; }
      protected int peek(int a) { return m[a & 0xFFFF]; }
      protected void write(int a, int v) { m[a & 0xFFFF] = v & 0xFF; }
      protected void begin() { }
      protected void end() { }
   }

   static final class Io extends Bus {
      int last = -1;
      protected int read(int port) { return port; }
      protected void write(int port, int x) { last = port << 8 | x; }
   }

   private Ram ram;

   private AbstractChip cpu(boolean i8080, ChipState state, int... program) {
      ram = new Ram();
      for (int i = 0; i < program.length; i++) ram.m[i] = program[i];
      AbstractChip c = i8080 ? new Cpu8080(state, ram, new Io()) : new Cpu8085(state, ram, new Io());
      c.setCount(-2);   // the normal (non-debug) channel and bus, as EmulatorHost selects them
      c.reset();
      return c;
   }

   private static int run(AbstractChip c, int steps) {
      int t = 0;
      for (int i = 0; i < steps; i++) t = c.readMode();
      return t;
   }

   @Test
   public void flagBytesDiffer() {
      // MVI A,80h; ADI 80h; PUSH PSW; POP B -> C holds the flag byte. LXI SP first.
      int[] p = { 0x31, 0x00, 0x90, 0x3E, 0x80, 0xC6, 0x80, 0xF5, 0xC1 };
      AbstractChip z = cpu(false, new ControlPort(), p);
      run(z, 5);
      assertEquals(0x00, z.getOffset(2));
      // 8085: carry, zero, parity, overflow (0x02) and 0x20
      assertEquals(0x67, z.getOffset(5));
      AbstractChip e = cpu(true, new ControlPort(), p);
      run(e, 5);
      assertEquals(0x00, e.getOffset(2));
      // 8080: bit 1 set, bits 3 and 5 clear
      assertEquals(0x47, e.getOffset(5));
      // POP PSW of 0xFF: the 8080 keeps bit 1 and clears bits 3 and 5
      int[] q = { 0x31, 0x00, 0x90, 0x01, 0xFF, 0x12, 0xC5, 0xF1, 0xF5, 0xD1 };
      e = cpu(true, new ControlPort(), q);
      run(e, 6);
      assertEquals(0xD7, e.getOffset(7));
      assertEquals(0x12, e.getOffset(2));
   }

   @Test
   public void incrementSetsHalfCarryForDaa() {
      // MVI A,0Fh; INR A (half carry); DAA -> 16h on both cores
      for (boolean i8080 : new boolean[] { false, true }) {
         AbstractChip c = cpu(i8080, new ControlPort(), 0x3E, 0x0F, 0x3C, 0x27);
         run(c, 3);
         assertEquals(0x16, c.getOffset(2));
      }
   }

   @Test
   public void eightyEightyOnlyOpcodesAreAliases() {
      // MVI A,12h; RIM; DSUB(08); 0xCB -> JMP 0010h on the 8080
      int[] p = { 0x3E, 0x12, 0x20, 0x08, 0xCB, 0x10, 0x00 };
      AbstractChip e = cpu(true, new ControlPort(), p);
      run(e, 4);
      assertEquals(0x12, e.getOffset(2));
      assertEquals(0x0010, e.getOffset(0));
      // the 8085 reads the interrupt mask into A (bit 7 always set)
      AbstractChip z = cpu(false, new ControlPort(), p);
      run(z, 2);
      assertEquals(0x80, z.getOffset(2));
      // 0xDD is CALL, 0xD9 is RET on the 8080
      e = cpu(true, new ControlPort(), 0x31, 0x00, 0x90, 0xDD, 0x20, 0x00);
      ram.m[0x20] = 0xD9;
      run(e, 2);
      assertEquals(0x0020, e.getOffset(0));
      assertEquals(0x8FFE, e.getOffset(1));
      run(e, 1);
      assertEquals(0x0006, e.getOffset(0));
   }

   @Test
   public void tStates() {
      // MOV B,C; INX H; CALL 0008h ... at 8: JZ (not taken, Z clear); CZ (not taken); HLT
      int[] p = { 0x41, 0x23, 0x31, 0x00, 0x90, 0xCD, 0x08, 0x00,
            0xCA, 0x00, 0x00, 0xCC, 0x00, 0x00, 0xE3, 0x76 };
      int[] t85 = { 4, 6, 10, 18, 7, 9, 16, 5 };
      int[] t80 = { 5, 5, 10, 17, 10, 11, 18, 7 };
      AbstractChip z = cpu(false, new ControlPort(), p);
      AbstractChip e = cpu(true, new ControlPort(), p);
      for (int i = 0; i < t85.length; i++) {
         assertEquals("8085 step " + i, t85[i] << 6, z.readMode());
         assertEquals("8080 step " + i, t80[i] << 6, e.readMode());
      }
   }

   /** Steps until PC is one of the interrupt vectors and returns it. */
   private static int nextVector(AbstractChip c) {
      for (int i = 0; i < 100; i++) {
         c.readMode();
         int pc = c.getOffset(0);
         if (pc == 0x24 || pc == 0x2C || pc == 0x34 || pc == 0x3C) return pc;
      }
      return -1;
   }

   private AbstractChip interruptProgram(Mitec85aControlPort port, int mask) {
      // LXI SP; MVI A,mask; SIM; EI; loop: JMP loop. Each vector: EI; RET.
      AbstractChip c = cpu(false, port, 0x31, 0x00, 0x90, 0x3E, mask, 0x30, 0xFB, 0xC3, 0x07, 0x00);
      for (int v = 0x24; v <= 0x3C; v += 8) { ram.m[v] = 0xFB; ram.m[v + 1] = 0xC9; }
      return c;
   }

   @Test
   public void interruptPriorities() {
      Mitec85aControlPort port = new Mitec85aControlPort();
      AbstractChip c = interruptProgram(port, 0x08);    // all unmasked
      run(c, 3);
      port.onCommand(0x04);   // RST 6.5
      port.onCommand(0x08);   // RST 7.5
      port.onCommand(0x10);   // TRAP
      assertEquals(0x24, nextVector(c));
      assertEquals(0x3C, nextVector(c));
      assertEquals(0x34, nextVector(c));
      // RST 5.5 alone, back in the loop (a 5.5 request met with interrupts off is dropped)
      run(c, 2);
      port.onCommand(0x02);
      assertEquals(0x2C, nextVector(c));
      assertEquals(-1, nextVector(c));

      // M7.5 masks 7.5 (still pending in RIM), and SIM with R7.5 drops it
      port = new Mitec85aControlPort();
      c = interruptProgram(port, 0x0C);
      run(c, 3);
      port.onCommand(0x08);
      port.onCommand(0x04);
      assertEquals(0x34, nextVector(c));
      assertEquals(-1, nextVector(c));
      ram.m[0x2000] = 0x20;                        // RIM
      ram.m[0x2001] = 0x3E; ram.m[0x2002] = 0x18;  // MVI A,18h (MSE + R7.5)
      ram.m[0x2003] = 0x30;                        // SIM
      ram.m[0x2004] = 0x20;                        // RIM
      c.getRange(0, 0x2000);
      run(c, 1);
      assertEquals(0x40, c.getOffset(2) & 0x40);  // I7.5 pending
      assertEquals(0x04, c.getOffset(2) & 0x07);  // M7.5
      run(c, 3);
      assertEquals(0x00, c.getOffset(2) & 0x40);
   }
}
