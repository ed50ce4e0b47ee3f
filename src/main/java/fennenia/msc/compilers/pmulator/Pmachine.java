/*
 * Runs a stack-machine program given as text lines, one instruction per line, over one array of
 * string cells. The constructor records the label lines and sets up the registers. executeProgram
 * then steps pc through the code and prints a trace row before each step. Each non-label line is
 * sent by reflection to the inner class named Ins_ plus its opcode. Every instruction reads and
 * writes the shared store and the registers directly: the stack grows up from index 0 while new
 * allocates down from the top of the store.
 */
package fennenia.msc.compilers.pmulator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Pmachine {
	
	/**
	 * args holds the tokens after the opcode; instructions that read args[1] or args[2] skip a
	 * leading token.
	 */
	private interface Instruction {
		void exec(String[] args) throws Exception;
	}
	
	/**
	 * Collects each value popped by prnt, followed by a space, for printing at the end.
	 */
	private StringBuffer output;
	/**
	 * Cells hold ints and booleans as text; a cell never written holds a single space.
	 */
	private String[] store, code;
	/**
	 * sp is the index of the top cell, -1 when empty; np is the lowest heap cell; ep is the bound
	 * that new and sep keep below np; mp is the current frame base.
	 */
	private int sp, pc, ep, np, mp;
	/**
	 * Keyed by the whole label line, e.g. "l12", so jump operands must match that text exactly; a
	 * repeated label keeps its last index.
	 */
	private Map<String,Integer> labelToPC;
	
	public Pmachine(String[] code, int storeSize) {
		this.code = code;
		labelToPC = new HashMap<String,Integer>();
		for (int i=0; i<code.length; i++) {
			String ins = code[i];
			// A label is an l, a digit, then text that parses wholly as an int, so opcodes such as
			// ldc or lod never match.
			if (ins.startsWith("l") && (ins.charAt(1) >= '0') && (ins.charAt(1) <= '9')) {
				String rest = ins.substring(1);
				try {
					Integer.parseInt(rest);
					labelToPC.put(ins,i);
				} catch (NumberFormatException nfe) {
					// not a numeric label, ignore
				}
			}
		}
		store = new String[storeSize];
		for (int i=0; i<store.length; i++) {
			// Blank cells let ldo read unset variables as 0 and show as empty in the trace.
			store[i] = " ";
		}
		pc = 0;
		sp = -1;
		np = storeSize;
		// Example: a store of 100 gives np 100 and ep 50, so new can first claim cells 51 to 99.
		ep = storeSize / 2;
		output = new StringBuffer();
	}
	
	public void executeProgram() {
		System.out.println("PC | INSTRUCTION | SP | MP | EP | NP | STORE");
		while (pc < code.length) {
			printStatus();
			// pc is advanced before the instruction runs, so jumps overwrite the new value and cup
			// saves the address of the following line.
			pc++;
			// Label lines do nothing, so a jump to a label resumes at the line after it.
			if (!labelToPC.containsKey(code[pc-1])) {
				try {
					executeInstruction(code[pc-1]);
				} catch (Exception e) {
					// An unknown opcode, bad number or index outside the store ends the run here,
					// without the final trace row or output.
					e.printStackTrace();
					return;
				}
			}
		}
		printStatus();
		System.out.println("OUTPUT = "+output.toString());
	}
	
	/**
	 * pc | instruction | sp | mp | ep | np | store
	 */
	private void printStatus() {
		String ins = (pc < code.length ? code[pc] : "FINISHED");
		System.out.printf("%-3d| %-12s| %-3d| %-3d| %-3d| %-3d| ", pc, ins, sp, mp, ep, np);
		System.out.print("[");
		for (int i=0; i<store.length; i++) {
			System.out.printf("%5s", store[i]);
			if (i < store.length-1)
				System.out.print(",");
		}
		System.out.println("]");
	}
	
	private void executeInstruction(String instruction) throws Exception {
		// Splitting on single whitespace characters means runs of spaces yield empty tokens that
		// shift operand indexes.
		String[] parts = instruction.split("\\s");
		String insName = parts[0];
		// Adding an instruction only needs a public inner class with this name; a fresh instance
		// is built on each step, and the outer Pmachine is its sole constructor argument.
		Class<?> insClass = Class.forName(getClass().getCanonicalName()+"$Ins_"+insName);
		Instruction ins = (Instruction)insClass.getConstructor(getClass()).newInstance(this);
		ins.exec(Arrays.copyOfRange(parts, 1, parts.length));
	}
	
	/*
	 * One class per instruction, looked up by name as Ins_<name>
	 */
	
	public class Ins_ldc implements Instruction {
		public void exec(String[] args) throws Exception {
			// Pushes the second token unparsed, e.g. "ldc i 7" pushes 7.
			store[++sp] = args[1];
		}
	}
	
	public class Ins_ldo implements Instruction {
		public void exec(String[] args) throws Exception {
			// A blank cell is pushed as 0.
			store[++sp] = store[Integer.parseInt(args[1])];
			if (store[sp].trim().length() == 0)
				store[sp] = "0";
		}
	}
	
	public class Ins_ind implements Instruction {
		public void exec(String[] args) throws Exception {
			// Replaces an address on top with the content of that cell.
			store[sp] = store[Integer.parseInt(store[sp])];
		}
	}
	
	public class Ins_sro implements Instruction {
		public void exec(String[] args) throws Exception {
			store[Integer.parseInt(args[1])] = store[sp];
			sp--;
		}
	}
	
	public class Ins_sto implements Instruction {
		public void exec(String[] args) throws Exception {
			// The address lies under the value: with 30 then 5 on top, cell 30 becomes 5 and both
			// are popped.
			store[Integer.parseInt(store[sp-1])] = store[sp];
			sp = sp - 2;
		}
	}
	
	public class Ins_stp implements Instruction {
		public void exec(String[] args) throws Exception {
			// Moving pc past the code ends the loop in executeProgram.
			pc = code.length;
		}
	}
	
	public class Ins_add implements Instruction {
		public void exec(String[] args) throws Exception {
			// Binary operators take the left operand from sp-1 and the right from the top, leave
			// the result at sp-1 and pop one; sub on 9 then 4 gives 5.
			int n1 = Integer.parseInt(store[sp-1]);
			int n2 = Integer.parseInt(store[sp]);
			store[sp-1] = String.valueOf(n1 + n2);
			sp--;
		}
	}
	
	public class Ins_sub implements Instruction {
		public void exec(String[] args) throws Exception {
			int n1 = Integer.parseInt(store[sp-1]);
			int n2 = Integer.parseInt(store[sp]);
			store[sp-1] = String.valueOf(n1 - n2);
			sp--;
		}
	}
	
	public class Ins_mul implements Instruction {
		public void exec(String[] args) throws Exception {
			int n1 = Integer.parseInt(store[sp-1]);
			int n2 = Integer.parseInt(store[sp]);
			store[sp-1] = String.valueOf(n1 * n2);
			sp--;
		}
	}
	
	public class Ins_div implements Instruction {
		public void exec(String[] args) throws Exception {
			int n1 = Integer.parseInt(store[sp-1]);
			int n2 = Integer.parseInt(store[sp]);
			// Int division truncates toward zero; a zero divisor throws and ends the run.
			store[sp-1] = String.valueOf(n1 / n2);
			sp--;
		}
	}
	
	public class Ins_neg implements Instruction {
		public void exec(String[] args) throws Exception {
			int n1 = Integer.parseInt(store[sp]);
			store[sp] = String.valueOf(-n1);
		}
	}
	
	public class Ins_and implements Instruction {
		public void exec(String[] args) throws Exception {
			// parseBoolean gives true only for the text true in any case, so numbers or blanks
			// count as false.
			boolean n1 = Boolean.parseBoolean(store[sp-1]);
			boolean n2 = Boolean.parseBoolean(store[sp]);
			store[sp-1] = String.valueOf(n1 && n2);
			sp--;
		}
	}
	
	public class Ins_or implements Instruction {
		public void exec(String[] args) throws Exception {
			boolean n1 = Boolean.parseBoolean(store[sp-1]);
			boolean n2 = Boolean.parseBoolean(store[sp]);
			store[sp-1] = String.valueOf(n1 || n2);
			sp--;
		}
	}
	
	public class Ins_not implements Instruction {
		public void exec(String[] args) throws Exception {
			boolean n1 = Boolean.parseBoolean(store[sp]);
			store[sp] = String.valueOf(!n1);
		}
	}
	
	public class Ins_equ implements Instruction {
		public void exec(String[] args) throws Exception {
			// Comparisons push the text true or false, which fjp and the logic operators read.
			int n1 = Integer.parseInt(store[sp-1]);
			int n2 = Integer.parseInt(store[sp]);
			store[sp-1] = String.valueOf(n1 == n2);
			sp--;
		}
	}
	
	public class Ins_geq implements Instruction {
		public void exec(String[] args) throws Exception {
			int n1 = Integer.parseInt(store[sp-1]);
			int n2 = Integer.parseInt(store[sp]);
			store[sp-1] = String.valueOf(n1 >= n2);
			sp--;
		}
	}


	public class Ins_leq implements Instruction {
		public void exec(String[] args) throws Exception {
			int n1 = Integer.parseInt(store[sp-1]);
			int n2 = Integer.parseInt(store[sp]);
			store[sp-1] = String.valueOf(n1 <= n2);
			sp--;
		}
	}
	
	public class Ins_les implements Instruction {
		public void exec(String[] args) throws Exception {
			int n1 = Integer.parseInt(store[sp-1]);
			int n2 = Integer.parseInt(store[sp]);
			store[sp-1] = String.valueOf(n1 < n2);
			sp--;
		}
	}
	
	public class Ins_grt implements Instruction {
		public void exec(String[] args) throws Exception {
			int n1 = Integer.parseInt(store[sp-1]);
			int n2 = Integer.parseInt(store[sp]);
			store[sp-1] = String.valueOf(n1 > n2);
			sp--;
		}
	}
	
	public class Ins_neq implements Instruction {
		public void exec(String[] args) throws Exception {
			int n1 = Integer.parseInt(store[sp-1]);
			int n2 = Integer.parseInt(store[sp]);
			store[sp-1] = String.valueOf(n1 != n2);
			sp--;
		}
	}

	public class Ins_ujp implements Instruction {
		public void exec(String[] args) throws Exception {
			// An unknown label makes get return null, and unboxing it throws.
			pc = labelToPC.get(args[0]);
		}
	}
	
	public class Ins_fjp implements Instruction {
		public void exec(String[] args) throws Exception {
			boolean n1 = Boolean.parseBoolean(store[sp]);
			// The condition is popped whether or not the jump is taken.
			if (n1 == false) {
				pc = labelToPC.get(args[0]);
			}
			sp--;
		}
	}
	
	public class Ins_ixj implements Instruction {
		public void exec(String[] args) throws Exception {
			int n1 = Integer.parseInt(store[sp]);
			int n2 = labelToPC.get(args[0]);
			// With l5 at index 20 and 3 on top, pc becomes 23, so the line at index 23 runs next.
			pc = n1 + n2;
			sp--;
		}
	}
	
	public class Ins_ixa implements Instruction {
		public void exec(String[] args) throws Exception {
			int n1 = Integer.parseInt(store[sp-1]);
			int n2 = Integer.parseInt(store[sp]);
			int n3 = Integer.parseInt(args[0]);
			// Base plus index times element size: 100, 3 and operand 4 give 112.
			store[sp-1] = String.valueOf(n1 + (n2 * n3));
			sp--;
		}
	}
	
	public class Ins_inc implements Instruction {
		public void exec(String[] args) throws Exception {
			int n1 = Integer.parseInt(store[sp]);
			int n2 = Integer.parseInt(args[1]);
			store[sp] = String.valueOf(n1 + n2);
		}
	}
	
	public class Ins_dec implements Instruction {
		public void exec(String[] args) throws Exception {
			int n1 = Integer.parseInt(store[sp]);
			int n2 = Integer.parseInt(args[1]);
			store[sp] = String.valueOf(n1 - n2);
		}
	}
	
	public class Ins_chk implements Instruction {
		public void exec(String[] args) throws Exception {
			int p = Integer.parseInt(args[0]);
			int q = Integer.parseInt(args[1]);
			int n = Integer.parseInt(store[sp]);
			// The range is inclusive and the value stays on the stack.
			if (n < p || n > q) {
				throw new Exception("value out of range");
			}
		}
	}
	
	public class Ins_dpl implements Instruction {
		public void exec(String[] args) throws Exception {
			// The index ++sp is evaluated before the right side, so sp-1 reads the old top and the
			// top is duplicated.
			store[++sp] = store[sp-1];
		}
	}
	
	public class Ins_sli implements Instruction {
		public void exec(String[] args) throws Exception {
			store[sp-1] = store[sp];
			sp--;
		}
	}
	
	public class Ins_ldd implements Instruction {
		public void exec(String[] args) throws Exception {
			sp++;
			int q = Integer.parseInt(args[0]);
			// After the push, sp-3 is two below the old top; its content is the base address.
			int a = Integer.parseInt(store[sp-3]);
			store[sp] = store[a+q];
		}
	}
	
	public class Ins_new implements Instruction {
		public void exec(String[] args) throws Exception {
			int n = Integer.parseInt(store[sp]);
			// Size is on top, the cell to receive the address under it; np 100, ep 50, size 10
			// give np 90, stored there, then both are popped.
			if (np - n <= ep) {
				throw new Exception("store overflow");
			} else {
				np -= n;
			}
			int p = Integer.parseInt(store[sp-1]);
			store[p] = String.valueOf(np);
			sp = sp - 2;
		}
	}
	
	/**
	 * Follows the static link at offset 1 of each frame p times; p 0 returns a itself.
	 */
	private int base(int p, int a) {
		if (p == 0) {
			return a;
		} else {
			return base((p-1), Integer.parseInt(store[a+1]));
		}
	}
	
	public class Ins_lod implements Instruction {
		public void exec(String[] args) throws Exception {
			sp++;
			int p = Integer.parseInt(args[1]);
			int q = Integer.parseInt(args[2]);
			store[sp] = store[base(p,mp)+q];
		}
	}
	
	public class Ins_lda implements Instruction {
		public void exec(String[] args) throws Exception {
			sp++;
			// Unlike lod and str, reads depth and offset from the first two tokens, and pushes the
			// address, not the content.
			int p = Integer.parseInt(args[0]);
			int q = Integer.parseInt(args[1]);
			store[sp] = String.valueOf(base(p,mp)+q);
		}
	}
	
	public class Ins_str implements Instruction {
		public void exec(String[] args) throws Exception {
			int p = Integer.parseInt(args[1]);
			int q = Integer.parseInt(args[2]);
			store[base(p,mp)+q] = store[sp];
			sp--;
		}
	}
	
	public class Ins_mst implements Instruction {
		public void exec(String[] args) throws Exception {
			int p = Integer.parseInt(args[0]);
			// sp+1 is left for the function value and sp+5 for the return address that cup fills.
			store[sp+2] = String.valueOf(base(p,mp));
			store[sp+3] = String.valueOf(mp);
			store[sp+4] = String.valueOf(ep);
			sp += 5;
		}
	}
	
	public class Ins_cup implements Instruction {
		public void exec(String[] args) throws Exception {
			int p = Integer.parseInt(args[0]);
			int q = labelToPC.get(args[1]);
			// p counts the parameter cells pushed after mst: if mst ran at sp 10 with two
			// parameters, sp is 17, mp becomes 11 and the return address goes to cell 15.
			mp = sp - (p + 4);
			store[mp+4] = String.valueOf(pc);
			pc = q;
		}
	}
	
	public class Ins_ssp implements Instruction {
		public void exec(String[] args) throws Exception {
			int p = Integer.parseInt(args[0]);
			// Reserves p cells from mp, so sp points at the last of them.
			sp = mp + p - 1;
		}
	}
	
	public class Ins_sep implements Instruction {
		public void exec(String[] args) throws Exception {
			int p = Integer.parseInt(args[0]);
			ep = sp + p;
			if (ep >= np) {
				throw new Exception("store overflow");
			}
		}
	}
	
	public class Ins_retf implements Instruction {
		public void exec(String[] args) throws Exception {
			// sp stays at mp so the function value remains on top; retp drops it with mp-1.
			sp = mp;
			pc = Integer.parseInt(store[mp + 4]);
			ep = Integer.parseInt(store[mp + 3]);
			if (ep >= np) {
				throw new Exception("store overflow");
			}
			// mp is restored last because the cells above are read relative to the callee's mp.
			mp = Integer.parseInt(store[mp + 2]);
		}
	}
	
	public class Ins_retp implements Instruction {
		public void exec(String[] args) throws Exception {
			sp = mp - 1;
			pc = Integer.parseInt(store[mp + 4]);
			ep = Integer.parseInt(store[mp + 3]);
			if (ep >= np) {
				throw new Exception("store overflow");
			}
			mp = Integer.parseInt(store[mp + 2]);
		}
	}
	
	public class Ins_movs implements Instruction {
		public void exec(String[] args) throws Exception {
			int q = Integer.parseInt(args[0]);
			int a = Integer.parseInt(store[sp]);
			// Copying from the highest offset down overwrites the address on top last; q 3,
			// address 40 and sp 20 copy cells 40 to 42 into 20 to 22, leaving sp 22.
			for (int i=q-1; i>=0; i--) {
				store[sp+i] = store[a+i];
			}
			sp += (q-1);
		}
	}
	
	public class Ins_movd implements Instruction {
		public void exec(String[] args) throws Exception {
			int q = Integer.parseInt(args[0]);
			int a1 = Integer.parseInt(store[mp+q]);
			int a2 = Integer.parseInt(store[mp+q+1]);
			int a3 = Integer.parseInt(store[mp+q+2]);
			for (int i=1; i<=a2; i++) {
				// Copies as many cells as the second descriptor cell gives, starting at the first
				// plus the third.
				store[sp+i] = store[a1+a3+i-1];
			}
			// The first cell is rewritten so that adding the third again lands on the stack copy.
			store[mp+q] = String.valueOf(sp + 1 - a3);
			sp += a2;
		}
	}
	
	public class Ins_prnt implements Instruction {
		public void exec(String[] args) throws Exception {
			output.append(store[sp]).append(" ");
			sp--;
		}
	}

}
