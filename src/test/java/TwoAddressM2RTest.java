/*
 * Tests a two-address machine interpreter end to end: each test starts it as its own JVM, types a
 * program file name at its prompt and compares what it prints. The run helper owns the process and
 * its temporary output file, and runProgram writes a program text and then calls run. Each program
 * text holds data up to the first END, instructions up to the second END, then input values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Every bit of the program's state is in static fields, so each test runs it as a new process,
 * types a file name at its prompt and reads what it prints.
 */
public class TwoAddressM2RTest {

	/**
	 * The program must print exactly this before anything else, since run checks for it and strips
	 * it.
	 */
	static final String PROMPT = "Enter the program file name: ";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Starts the program, types the file name at its prompt and returns what it prints after the
	 * prompt, error output included; it must end within 10 seconds with the exit status expected.
	 */
	String run(String fileName, int status) throws Exception {
		File output = folder.newFile();
		// Merging error output into the same file lets tests assert on error messages. The class
		// path is relative, so tests expect to run from the project root.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
				"TwoAddressM2R").redirectErrorStream(true).redirectOutput(output).start();
		// Closing the writer ends the program's input right after the file name.
		try (Writer in = new OutputStreamWriter(process.getOutputStream())) {
			in.write(fileName + "\n");
		}
		boolean ended = process.waitFor(10, TimeUnit.SECONDS);
		// Called even after a normal end, so a hung program cannot outlive the test.
		process.destroyForcibly();
		String out = Files.readString(output.toPath());
		// Must come before exitValue, which throws if the process has not ended.
		assertTrue("still running: " + out, ended);
		assertEquals(out, status, process.exitValue());
		assertTrue(out, out.startsWith(PROMPT));
		return out.substring(PROMPT.length());
	}

	/** Writes the program text to a file and runs it. */
	String runProgram(String text) throws Exception {
		// TemporaryFolder refuses an existing name, so each test can call this only once.
		File file = folder.newFile("program.txt");
		Files.writeString(file.toPath(), text);
		return run(file.getPath(), 0);
	}

	@Test
	public void runsTheExample() throws Exception {
		assertEquals("42\n", run("examples/sum.txt", 0));
	}

	@Test
	public void laysOutTheDataSection() throws Exception {
		// Addresses go a=0, b=1, p=2, arr=3..5, z=6. The first number is the word count and
		// missing values are 0, so p prints 3 and arr reads 4, 5, 0.
		assertEquals("""
				7
				0
				3
				4
				5
				0
				9
				""", runProgram("""
				a 1 7
				b 1
				p 1 arr
				arr 3 4 5
				z 1 9
				END
				GET $a0 a
				PRNT
				GET $a0 b
				PRNT
				GET $t0 p
				MOVE $a0 $t0
				PRNT
				GET $a0 $t0
				PRNT
				ADDI $t0 1
				GET $a0 $t0
				PRNT
				ADDI $t0 1
				GET $a0 $t0
				PRNT
				GET $a0 z
				PRNT
				STOP
				END
				"""));
	}

	@Test
	public void doesArithmeticIn16Bits() throws Exception {
		// 32767 + 1 wraps to -32768. A second operand may be a register or a data name, as x = 6
		// gives 10 + 4 + 6 = 20.
		assertEquals("""
				-32768
				-3
				14
				20
				16
				10
				40
				240
				60
				10
				5
				1
				-1
				6
				4
				7
				""", runProgram("""
				x 1 6
				END
				LI $a0 32767
				ADDI $a0 1
				PRNT
				LI $a0 5
				ADDI $a0 -8
				PRNT
				LI $t0 4
				LI $a0 10
				ADD $a0 $t0
				PRNT
				ADD $a0 x
				PRNT
				SUB $a0 $t0
				PRNT
				SUB $a0 x
				PRNT
				MUL $a0 $t0
				PRNT
				MUL $a0 x
				PRNT
				DIV $a0 $t0
				PRNT
				DIV $a0 x
				PRNT
				LI $a0 23
				REM $a0 x
				PRNT
				REM $a0 $t0
				PRNT
				NEG $a0
				PRNT
				MOVE $a0 x
				PRNT
				MOVE $a0 $t0
				PRNT
				LI $t9 3
				LI $gp 4
				ADD $t9 $gp
				MOVE $a0 $t9
				PRNT
				STOP
				END
				"""));
	}

	@Test
	public void readsAndWritesMemory() throws Exception {
		// x is at 0, y at 1, arr at 2 to 4. PUTI $a0 3 stores 6 at address 3, which GETV reads
		// back once $t1 drops from 4 to 3.
		assertEquals("""
				3
				3
				5
				7
				6
				8
				""", runProgram("""
				x 1 3
				y 1
				arr 3
				END
				GET $a0 x
				PRNT
				PUT $a0 y
				LA $t1 arr
				LI $a0 5
				PUT $a0 $t1
				LI $a0 6
				PUTI $a0 3
				ADDI $t1 2
				LI $a0 7
				PUTV $a0 $t1
				LI $a0 8
				PUTI $a0 x
				GETI $a0 y
				PRNT
				GETI $a0 2
				PRNT
				GET $a0 $t1
				PRNT
				ADDI $t1 -1
				GETV $a0 $t1
				PRNT
				GET $a0 x
				PRNT
				STOP
				END
				"""));
	}

	@Test
	public void popsLastInFirstOut() throws Exception {
		// After two pushes and two pops, $sp is back at its start value of 2000.
		assertEquals("""
				2
				1
				2000
				""", runProgram("""
				END
				LI $t0 1
				LI $t1 2
				PUSH $t0
				PUSH $t1
				POP $a0
				PRNT
				POP $a0
				PRNT
				MOVE $a0 $sp
				PRNT
				STOP
				END
				"""));
	}

	/** Each branch is taken past a STOP, and not taken where it would reach fail. */
	@Test
	public void branchesJumpsAndCallsSubroutines() throws Exception {
		// $a0 starts at 0, steps to -1, 0 and 1 through the branches, then add raises it to 2.
		assertEquals("""
				1
				2
				""", runProgram("""
				END
					NEG $a0
					BEQZ $a0 eq
					STOP
				eq:	BNEZ $a0 fail
					ADDI $a0 -1
					BLTZ $a0 lt
					STOP
				lt:	BGEZ $a0 fail
					ADDI $a0 1
					BGEZ $a0 ge
					STOP
				ge:	BLTZ $a0 fail
					ADDI $a0 1
					BNEZ $a0 ne
					STOP
				ne:	BEQZ $a0 fail
					PRNT
					JNS add
					PRNT
					GOTO end
				fail:	LI $a0 99
					PRNT
				end:
					STOP
				add:	ADDI $a0 1
					JR
				END
				"""));
	}

	@Test
	public void readsInputInOrderAndStops() throws Exception {
		// The PRNT after STOP never runs, so only the two input values appear.
		assertEquals("""
				-5
				12
				""", runProgram("""
				END
				READ
				MOVE $a0 $v0
				PRNT
				READ
				MOVE $a0 $v0
				PRNT
				STOP
				PRNT
				END
				-5
				12
				"""));
	}

	@Test
	public void skipsCommentsAndBlanks() throws Exception {
		// The error is reported while loading, before any output, and its line count includes the
		// comment and blank lines.
		assertEquals("""
				Syntax error at line 8: Missing /
				7
				8
				5
				6
				""", runProgram("""
				// a comment line

				x 1 7 // the first value \s
				y 1 8	 \s
				END // end of data
					GET $a0 x // an instruction
					PRNT \s
					GET $a0 / y
					PRNT
					READ
					MOVE $a0 $v0
					PRNT
					READ
					MOVE $a0 $v0
					PRNT
					STOP
				END	 \s
				5 // the first input value
				6 \s
				"""));
	}

	@Test
	public void endsWhenTheFileDoesNotExist() throws Exception {
		String out = run(new File(folder.getRoot(), "nofile.txt").getPath(), 1);
		assertTrue(out, out.startsWith("An error occurred.\n"));
		// The failure must end with status 1 and a message rather than an uncaught stack trace.
		assertFalse(out, out.contains("Exception in thread"));
	}
}
