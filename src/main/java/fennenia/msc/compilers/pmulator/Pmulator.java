/*
 * Reads a program file, cuts each line at a percent sign, trims, drops empty lines and lowercases
 * the rest, then runs it on a Pmachine sized by the second argument.
 */
package fennenia.msc.compilers.pmulator;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class Pmulator {

	public static void main(String[] args) {
		if (args.length < 2) {
			System.out.println("Usage is: Pmulator FILENAME STORESIZE");
			System.exit(1);
		}
		File input = new File(args[0]);
		List<String> code = new ArrayList<String>();
		try {
			Scanner s = new Scanner(input);
			while (s.hasNextLine()) {
				String line = s.nextLine();
				int i = line.indexOf('%');
				if (i != -1)
					line = line.substring(0,i);
				line = line.trim();
				if (line.length() > 0)
					code.add(line.toLowerCase());
			}
			s.close();
			Pmachine pm = new Pmachine(code.toArray(new String[0]),Integer.parseInt(args[1]));
			pm.executeProgram();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
}
