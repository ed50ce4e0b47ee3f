/*
 * Checks the P-machine emulator from start to finish. Each test feeds source lines to Pmachine, or
 * a file to Pmulator.main, and captures what it prints. It then compares the text after "OUTPUT =
 * ", or the whole trace, with the expected text. capture redirects the streams, output extracts
 * the result line, and run chains them for a given store size. Each printed value is followed by
 * one space.
 */
package fennenia.msc.compilers.pmulator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class PmachineTest {

	/**
	 * Runs the job with System.out and System.err captured, and returns the lines it printed.
	 */
	private static String[] capture(Runnable job) {
		// The original streams are saved so the finally block can restore them even if the run
		// throws; otherwise later tests would print into a stale buffer.
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		// Error messages go to a throwaway buffer, so only standard output is returned.
		System.setErr(new PrintStream(new ByteArrayOutputStream(), true));
		try {
			job.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		// Splitting on \R matches any line terminator, so the expected lines do not depend on the
		// platform's line separator.
		return buffer.toString().split("\\R");
	}

	/**
	 * What follows "OUTPUT = " in the printed lines, or null when there is no such line.
	 */
	private static String output(String[] lines) {
		for (String line : lines) {
			if (line.startsWith("OUTPUT = "))
				return line.substring("OUTPUT = ".length());
		}
		// A null result lets the error tests show that no output line was printed.
		return null;
	}

	private static String run(int storeSize, String... code) {
		return output(capture(() -> new Pmachine(code, storeSize).executeProgram()));
	}

	@Test
	public void runsAFileWithCommentsBlankLinesUpperCaseAndLabels() throws Exception {
		File file = File.createTempFile("pmulator", ".p");
		file.deleteOnExit();
		// The file mixes % comments, trailing comments, a blank line, upper-case mnemonics and a
		// label line, so the loader must handle all of them.
		Files.write(file.toPath(), Arrays.asList(
				"% prints 7 and 9, jumping over 8",
				"LDC I 7",
				"PRNT   % first",
				"",
				"UJP L1",
				"LDC I 8",
				"PRNT",
				"L1",
				"LDC I 9",
				"PRNT"));
		assertEquals("7 9 ", output(capture(() -> Pmulator.main(new String[] { file.getPath(), "10" }))));
	}

	@Test
	public void evaluatesExpressions() {
		// The value pushed first is the left operand: 7 3 sub gives 4, and 7 2 div gives 3 because
		// integer division truncates.
		assertEquals("4 3 18 -5 false true true ", run(10,
				"ldc i 7", "ldc i 3", "sub i", "prnt",
				"ldc i 7", "ldc i 2", "div i", "prnt",
				"ldc i 6", "ldc i 3", "mul i", "prnt",
				"ldc i 2", "ldc i 3", "add i", "neg i", "prnt",
				"ldc b true", "ldc b false", "and", "prnt",
				"ldc b false", "ldc b true", "or", "prnt",
				"ldc b false", "not", "prnt"));
		assertEquals("true false true false true false true true ", run(10,
				"ldc i 3", "ldc i 3", "equ i", "prnt",
				"ldc i 3", "ldc i 3", "neq i", "prnt",
				"ldc i 2", "ldc i 3", "les i", "prnt",
				"ldc i 3", "ldc i 2", "les i", "prnt",
				"ldc i 3", "ldc i 3", "leq i", "prnt",
				"ldc i 2", "ldc i 3", "grt i", "prnt",
				"ldc i 3", "ldc i 2", "grt i", "prnt",
				"ldc i 3", "ldc i 3", "geq i", "prnt"));
	}

	@Test
	public void loadsAndStoresVariables() {
		// The first load prints 0 because untouched cells hold zero; 9 incremented by 2 and
		// decremented by 5 gives 6, duplicated and multiplied gives 36.
		assertEquals("0 4 9 8 36 2 4 ", run(20,
				"ssp 4",
				"ldo i 3", "prnt",
				"ldc i 4", "sro i 2", "ldo i 2", "prnt",
				"lda 0 1", "ldc i 9", "sto i", "lod i 0 1", "prnt",
				"ldc i 8", "str i 0 3", "lda 0 3", "ind i", "prnt",
				"lod i 0 1", "inc i 2", "dec i 5", "dpl i", "mul i", "prnt",
				"ldc i 1", "ldc i 2", "sli i", "prnt",
				"ldc a 1", "ldc i 5", "ldc i 6", "ldd 1", "prnt"));
	}

	@Test
	public void jumpsLoopsAndStops() {
		// The loop prints 3, 2, 1 and leaves at 0. Printing 50 rather than 40 shows which jump ixj
		// chose, and stp ends the run before 60 is printed.
		assertEquals("3 2 1 50 ", run(10,
				"ldc i 3",
				"l1",
				"dpl i", "ldc i 0", "grt i", "fjp l2",
				"dpl i", "prnt", "dec i 1", "ujp l1",
				"l2",
				"ldc i 2", "ixj l3",
				"l3",
				"ujp l4",
				"ujp l5",
				"l4",
				"ldc i 40", "prnt", "stp",
				"l5",
				"ldc i 50", "prnt", "stp",
				"ldc i 60", "prnt"));
	}

	@Test
	public void callsProceduresAndFunctions() {
		// f(a) returns a + g, with g reached at depth 1; p calls its nested q, which sets g to f(g)
		// at depth 2. The 1 pushed before calling p must be back on top once p returns.
		assertEquals("10 15 ", run(40,
				"ssp 6", "sep 8",
				"ldc i 7", "str i 0 5",
				"mst 0", "ldc i 3", "cup 1 l1", "prnt",
				"ldc i 1", "mst 0", "cup 0 l2",
				"lod i 0 5", "add i", "prnt",
				"stp",
				"l1",
				"ssp 6", "sep 4",
				"lod i 0 5", "lod i 1 5", "add i", "str i 0 0",
				"retf",
				"l2",
				"ssp 5", "sep 4",
				"mst 0", "cup 0 l3",
				"retp",
				"l3",
				"ssp 5", "sep 4",
				"mst 2", "lod i 2 5", "cup 1 l1", "str i 2 5",
				"retp"));
	}

	@Test
	public void indexesChecksAndCopiesArrays() {
		// Cells 5, 6 and 7 describe the array at 8: address, two cells, offset 1.
		assertEquals("32 31 10 31 30 16 ", run(30,
				"ssp 11",
				"ldc a 8", "sro a 5", "ldc i 2", "sro i 6", "ldc i 1", "sro i 7",
				"ldc i 30", "sro i 8", "ldc i 31", "sro i 9", "ldc i 32", "sro i 10",
				"movd 5", "prnt", "prnt",
				"ldo a 5", "prnt",
				"ldc a 8", "movs 2", "prnt", "prnt",
				"ldc a 10", "ldc i 3", "chk 0 3", "ixa 2", "prnt"));
	}

	@Test
	public void allocatesOnTheHeap() {
		// With a store of 20, the heap starts at the top, so allocating 3 cells returns address
		// 17.
		assertEquals("17 42 ", run(20,
				"ssp 6",
				"lda 0 5", "ldc i 3", "new",
				"lod a 0 5", "prnt",
				"lod a 0 5", "ldc i 42", "sto i",
				"lod a 0 5", "ind i", "prnt"));
	}

	@Test
	public void tracesEachInstruction() {
		String[] code = { "ldc i 5", "prnt" };
		// NP starts at the store size, 3. SP starts at -1, and prnt pops it back to -1 while cell
		// 0 keeps the 5.
		assertArrayEquals(new String[] {
				"PC | INSTRUCTION | SP | MP | EP | NP | STORE",
				"0  | ldc i 5     | -1 | 0  | 1  | 3  | [     ,     ,     ]",
				"1  | prnt        | 0  | 0  | 1  | 3  | [    5,     ,     ]",
				"2  | FINISHED    | -1 | 0  | 1  | 3  | [    5,     ,     ]",
				"OUTPUT = 5 " },
				capture(() -> new Pmachine(code, 3).executeProgram()));
	}

	@Test
	public void errorsEndTheRunWithoutOutput() {
		// Each program would print something if its error did not stop it.
		assertNull(run(10, "ldc i 4", "chk 0 3", "prnt"));
		assertNull(run(10, "ldc a 0", "ldc i 5", "new"));
		assertNull(run(10, "sep 11", "ldc i 1", "prnt"));
		assertNull(run(10, "foo", "ldc i 1", "prnt"));
		// The division by zero stops the run before anything is printed.
		assertNull(run(10, "ldc i 1", "ldc i 0", "div i", "prnt"));
	}
}
