/*
 * Loads a text program for a small two-address register machine, packs each instruction into one
 * int word and then runs it. The source file has three parts: variable declarations up to an END
 * line, instructions up to a second END, then input values one per line. loader passes every line
 * through scanner, lays out data memory, expands pseudo-instructions into real ones and encodes
 * them into program. interpreter then fetches and executes those words against the shared static
 * memories and register file. initialize must run before loader, because encoding looks up the
 * opcode and register tables it fills.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Scanner;

public class TwoAddressM2R {

	static int[] program = new int[2000]; // pamieć programu
	static int[] data = new int[4000]; // pamieć danych
	static int[] input = new int[1000];
	/**
	 * Write cursors: programPtr and dataPtr are reset to 0 at each END before the second pass
	 * refills memory, and inputPtr is reset after loading so READ starts at the first input value.
	 */
	static short programPtr = 0;
	static short dataPtr = 0;
	static short inputPtr = 0;
	static int IP = 0;
	/**
	 * Initial $sp; PUSH increments $sp before storing, so the first pushed word lands in
	 * data[2001] and the stack grows upward.
	 */
	static short tos = 2000;
	static String[] operations = { "LI", "ADDI", "ADD", "SUB", "MUL", "DIV", "REM", "GET", "PUT", "GOTO", "BEQZ",
			"BNEZ", "BGEZ", "BLTZ", "JNS", "JR", "READ", "PRNT", "STOP" };
	/**
	 * Opcodes and register numbers come from array positions, so reordering either array changes
	 * every encoded instruction.
	 */
	static String[] registers = { "$zero", "$at", "$v0", "$v1", "$a0", "$a1", "$a2", "$a3", "$t0", "$t1", "$t2", "$t3",
			"$t4", "$t5", "$t6", "$t7", "$s0", "$s1", "$s2", "$s3", "$s4", "$s5", "$s6", "$s7", "$t8", "$t9", "$k0",
			"$k1", "$gp", "$sp", "$fp", "$ra" };
	/**
	 * Counts raw source lines, including blank ones, for scanner's error message.
	 */
	static int lineNum = 0;

	/**
	 * Maps a variable name to its data address; labels maps a label to the program index of the
	 * next emitted instruction.
	 */
	static Hashtable<String, Short> variables = new Hashtable<String, Short>();
	static Hashtable<String, Short> labels = new Hashtable<String, Short>();
	static Hashtable<String, Short> opcodes = new Hashtable<String, Short>();
	static ArrayList<String[]> codes = new ArrayList<String[]>();
	static Hashtable<String, Short> regNumber = new Hashtable<String, Short>();
	static ArrayList<String[]> codes_ori = new ArrayList<String[]>();
	static ArrayList<String[]> decls = new ArrayList<String[]>();
	static int[] regValues = new int[32];

	static void initialize() {
		for (short i = 0; i < operations.length; i++) {
			opcodes.put(operations[i], i);
		}
		for (short i = 0; i < registers.length; i++) {
			regNumber.put(registers[i], i);
		}
		regValues[regNumber.get("$sp")] = tos;
	}

	/**
	 * Normalises one line: whitespace runs become single tabs and everything from "//" on is
	 * dropped, e.g. "  LI   $t0  5 // x" becomes "LI\t$t0\t5".
	 */
	static String scanner(String st) {
		String ln = new String();
		int i = 0, len = st.length();
		boolean comment = false;

		while (i < len && !comment) {
			while (i < len && (st.charAt(i) == ' ' || st.charAt(i) == '\t'))
				i++;
			// A tab is added only before a following token, so the result has no leading or
			// trailing separator.
			if (!ln.isEmpty() && i < len && st.charAt(i) != '/')
				ln += '\t';
			while (i < len) {
				if (st.charAt(i) == ' ' || st.charAt(i) == '\t')
					break;
				if (st.charAt(i) != '/')
					ln += st.charAt(i++);
				else if (i < len - 1 && st.charAt(i + 1) == '/') {
					comment = true;
					break;
				} else {
					// A single '/' is reported, skipped and scanning continues with the next
					// token.
					System.out.println("Syntax error at line " + lineNum + ": Missing /");
					i++;
					break;
				}
			}
		}
		return ln;
	}

	static void loader(String filename) {
		try {
			File myObj = new File(filename);
			Scanner myReader = new Scanner(myObj);
			int stage = 0;
			while (myReader.hasNextLine()) {
				String rowline = myReader.nextLine();
				lineNum++;
				String line = scanner(rowline);
				if (line.isEmpty()) {
					continue;
				}
				// Declaration lines are "name size [values...]".
				if (stage == 0) // data memory
				{
					if (!line.equals("END")) {
						String[] arrline = line.split("\\s", 0);
						String varName = arrline[0];
						variables.put(varName, dataPtr);
						int varType = Integer.parseInt(arrline[1]);
						decls.add(arrline);
						// Addresses follow the running size total, e.g. "a 1" then "b 3" gives
						// a=0, b=1 and the next variable 4.
						dataPtr += varType;
					} else {
						stage++;
						// Values are stored only after END, so a single-word initialiser may name
						// a variable declared later.
						dataPtr = 0;
						for (String[] obj : decls) {
							int varType = Integer.parseInt(obj[1]);
							if (varType == 1) {
								if (obj.length >= 3) {
									int varValue;
									try {
										varValue = Integer.parseInt(obj[2]);
									} catch (NumberFormatException e) {
										// A non-numeric initialiser stores the address of the
										// named variable.
										varValue = variables.get(obj[2]);
									}
									data[dataPtr++] = varValue;
								} else
									data[dataPtr++] = 0;
							} else {
								// Multi-word variables take up to size listed values; the rest of
								// the block is zeroed.
								for (int i = 0; i < varType; i++) {
									if (2 + i < obj.length) {
										data[dataPtr++] = Integer.parseInt(obj[2 + i]);
									} else {
										data[dataPtr++] = 0;
									}
								}
							}
						}
					}
				} else if (stage == 1) // program memory
				{
					if (!line.equals("END")) {
						String[] arrline = line.split("\\s", 0);
						if (arrline[0].charAt(arrline[0].length() - 1) == ':') {
							// programPtr counts expanded instructions, so the label equals the
							// index in program of the word that follows.
							labels.put(arrline[0].substring(0, arrline[0].length() - 1), programPtr);
							for (int i = 0; i < arrline.length - 1; i++) {
								arrline[i] = arrline[i + 1];
							}
							arrline[arrline.length - 1] = "";
							// A label alone on its line marks the next instruction.
							if (arrline[0].isEmpty())
								continue;
						}
						codes_ori.add(arrline);
						String opName = arrline[0];
						// LI accepts a variable name and loads its address, so LA reuses it
						// unchanged.
						if (opName.equals("LA")) {
							String[] newinstr1 = { "LI", arrline[1], arrline[2] };
							codes.add(newinstr1);
							programPtr++;
						} else if (opName.equals("MOVE")) {
							String[] newinstr2 = { "LI", "$at", "0" };
							codes.add(newinstr2);
							programPtr++;
							String[] newinstr3 = { "ADD", "$at", arrline[2] };
							codes.add(newinstr3);
							programPtr++;
							String[] newinstr4 = { "LI", arrline[1], "0" };
							codes.add(newinstr4);
							programPtr++;
							String[] newinstr5 = { "ADD", arrline[1], "$at" };
							codes.add(newinstr5);
							programPtr++;
						} else if (opName.equals("NEG")) {
							String[] newinstr6 = { "LI", "$at", "0" };
							codes.add(newinstr6);
							programPtr++;
							String[] newinstr7 = { "SUB", "$at", arrline[1] };
							codes.add(newinstr7);
							programPtr++;
							String[] newinstr8 = { "LI", arrline[1], "0" };
							codes.add(newinstr8);
							programPtr++;
							String[] newinstr9 = { "ADD", arrline[1], "$at" };
							codes.add(newinstr9);
							programPtr++;
						} else if (opName.equals("GETI")) {
							String[] newinstr10 = { "LI", "$at", arrline[2] };
							codes.add(newinstr10);
							programPtr++;
							String[] newinstr11 = { "GET", arrline[1], "$at" };
							codes.add(newinstr11);
							programPtr++;
						} else if (opName.equals("PUTI")) {
							String[] newinstr10 = { "LI", "$at", arrline[2] };
							codes.add(newinstr10);
							programPtr++;
							String[] newinstr11 = { "PUT", arrline[1], "$at" };
							codes.add(newinstr11);
							programPtr++;
						} else if (opName.equals("GETV")) {
							String[] newinstr11 = { "GET", arrline[1], arrline[2] };
							codes.add(newinstr11);
							programPtr++;
						} else if (opName.equals("PUTV")) {
							String[] newinstr11 = { "PUT", arrline[1], arrline[2] };
							codes.add(newinstr11);
							programPtr++;
						} else if (opName.equals("POP")) {
							String[] newinstr10 = { "GET", arrline[1], "$sp" };
							codes.add(newinstr10);
							programPtr++;
							String[] newinstr11 = { "ADDI", "$sp", "-1" };
							codes.add(newinstr11);
							programPtr++;
						} else if (opName.equals("PUSH")) {
							String[] newinstr12 = { "ADDI", "$sp", "1" };
							codes.add(newinstr12);
							programPtr++;
							String[] newinstr13 = { "PUT", arrline[1], "$sp" };
							programPtr++;
							codes.add(newinstr13);
						} else {
							codes.add(arrline);
							programPtr++;
						}
					} else {
						stage++;
						programPtr = 0;
						for (String[] obj : codes) {
							String opName = obj[0];
							short opcode = opcodes.get(opName);
							short dest = 0;
							// GOTO, JNS, JR, READ, PRNT and STOP carry no register operand, so
							// their register field stays 0.
							if (!opName.equals("GOTO") && !opName.equals("JNS") && !opName.equals("JR")
									&& !opName.equals("READ") && !opName.equals("PRNT") && !opName.equals("STOP"))
								dest = regNumber.get(obj[1]);
							short opn = 0;
							int isRegister = 0;
							if (opName.equals("LI"))
								try {
									opn = Short.parseShort(obj[2]);
								} catch (NumberFormatException e) {
									opn = variables.get(obj[2]);
								}
							else if (opName.equals("ADDI")) {
								opn = Short.parseShort(obj[2]);
							} else if (opName.equals("GOTO") || opName.equals("JNS")) {
								opn = labels.get(obj[1]);
							} else if (opName.equals("BEQZ") || opName.equals("BNEZ") || opName.equals("BGEZ")
									|| opName.equals("BLTZ")) {
								opn = labels.get(obj[2]);
							} else if (opName.equals("ADD") || opName.equals("SUB") || opName.equals("MUL")
									|| opName.equals("GET") || opName.equals("PUT") || opName.equals("DIV")
									|| opName.equals("REM")) {
								// A '$' prefix selects register mode and sets the flag bit;
								// otherwise the operand is a variable's data address.
								if (obj[2].charAt(0) == '$') {
									opn = regNumber.get(obj[2]);
									isRegister = 1;
								} else {
									opn = variables.get(obj[2]);
								}
							}
							// Bits 22 and up hold the opcode, bits 17-21 the register, bit 16 the
							// flag and bits 0-15 the operand; e.g. ADD $t0 $t1 gives 2*4194304 +
							// 8*131072 + 65536 + 9 = 9502729.
							int instr = opcode * (int) Math.pow(2, 22) + dest * (int) Math.pow(2, 17)
									+ isRegister * (int) Math.pow(2, 16) + (opn & 0xFFFF);
							program[programPtr++] = instr;
						}
					}
				} else // input
				{
					// Every line after the second END is one input value.
					int inValue = Short.parseShort(line);
					input[inputPtr++] = inValue;
				}
			}
			myReader.close();
			inputPtr = 0;
		} catch (FileNotFoundException e) {
			System.out.println("An error occurred.");
			e.printStackTrace();
			System.exit(1);
		}
	}

	static void interpreter() {
		boolean stop = false;
		int instr = 0;
		short opcode = 0, opn = 0, dest = 0;
		while (!stop) {
			// IP moves on before execution, so JNS saves the address of the following instruction
			// in $ra and JR resumes there.
			instr = program[IP++];
			opcode = (short) (instr >> 22);
			// The short cast restores negative operands: LI $t0 -5 was stored as 65531 and decodes
			// back to -5.
			opn = (short) (instr & 0xFFFF);
			instr = instr >> 16;
			int isReg = instr & 1;
			instr = instr >> 1;
			dest = (short) (instr & 31);
			instr = instr >> 5;

			// arithmetic results are truncated to 16 bits
			switch (opcode) {
			case 0:
				regValues[dest] = opn;
				break;
			case 1:
				// ADDI adds the operand itself, not a register or memory value.
				regValues[dest] = (short) (regValues[dest] + opn);
				break;
			case 2:
				if (isReg == 1) regValues[dest] = (short) (regValues[dest] + regValues[opn]);
				else regValues[dest] = (short) (regValues[dest] + data[opn]);
				break;
			case 3:
				if (isReg == 1) regValues[dest] = (short) (regValues[dest] - regValues[opn]);
				else regValues[dest] = (short) (regValues[dest] - data[opn]);
				break; // sub
			case 4:
				if (isReg == 1) regValues[dest] = (short) (regValues[dest] * regValues[opn]);
				else regValues[dest] = (short) (regValues[dest] * data[opn]);
				break; // mult
			case 5:
				if (isReg == 1) regValues[dest] = (short) (regValues[dest] / regValues[opn]);
				else regValues[dest] = (short) (regValues[dest] / data[opn]);
				break; // div
			case 6:
				if (isReg == 1) regValues[dest] = (short) (regValues[dest] % regValues[opn]);
				else regValues[dest] = (short) (regValues[dest] % data[opn]);
				break; // rem
			case 7:
				// Register mode is indirect: the named register holds the data address.
				if (isReg == 1) regValues[dest] = data[regValues[opn]];
				else regValues[dest] = data[opn];
				break;
			case 8:
				// PUT writes the dest register into memory, using the same addressing as GET.
				if (isReg == 1) data[regValues[opn]] = regValues[dest];
				else data[opn] = regValues[dest];
				break;
			case 9:
				IP = opn;
				break;
			case 10:
				if (regValues[dest] == 0)
					IP = opn;
				break;
			case 11:
				if (regValues[dest] != 0)
					IP = opn;
				break;
			case 12:
				if (regValues[dest] >= 0)
					IP = opn;
				break;
			case 13:
				if (regValues[dest] < 0)
					IP = opn;
				break;
			case 14:
				regValues[regNumber.get("$ra")] = IP;
				IP = opn;
				break;
			case 15:
				IP = regValues[regNumber.get("$ra")];
				break;
			case 16:
				// READ always fills $v0 and PRNT always prints $a0, so programs pass I/O values
				// through those registers.
				regValues[regNumber.get("$v0")] = input[inputPtr++];
				break;
			case 17:
				System.out.println(regValues[regNumber.get("$a0")]);
				break;
			case 18:
				stop = true;
				break;
			}
		}
	}

	public static void main(String[] args) {
		// Fills the lookup tables and sets $sp before any source is encoded.
		initialize();
		Scanner in = new Scanner(System.in);
		System.out.print("Enter the program file name: ");
		// next() reads a single token, so a file name cannot contain spaces.
		String filename = in.next();
		in.close();
		loader(filename);
		interpreter();
	}
}
