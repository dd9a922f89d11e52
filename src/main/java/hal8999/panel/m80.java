/*
 * Entry point. It reads the command line, prints a banner and stops after -help or -version.
 * Otherwise it picks a config file, builds a Config from it and starts an Emulator window. Error
 * output goes to standard output for the whole run.
 */
package hal8999.panel;

import hal8999.terminal.AppUtil;

import java.io.File;
import java.io.IOException;

public final class m80
{
	//####################################################################################
	//# [ メイン ]
	//####################################################################################
	public static void main(String[] args)
	{
		//------------------------------------------------------------------------
		System.setErr(System.out);
		//------------------------------------------------------------------------
		File config = null;
		boolean h = false;
		boolean v = false;
		for(int i = 0; i < args.length; ++i)
		{
			// Unknown dash options are reported, but they don't stop the program.
			if(args[i].startsWith("-"))
			{
				if     (args[i].equals("-version")) v = true;
				else if(args[i].equals("-help"))    h = true;
				else                              	AppUtil.printError(args[i], "Unknown Option");
			}
			else
			{
				try
				{
					// Each bare argument replaces the previous one, so the last one wins; if
					// canonicalising fails, config keeps its earlier value.
					config = new File(args[i]).getCanonicalFile();
				}
				catch(IOException ex)
				{
					AppUtil.reportError(null, ex);
				}
			}
		}
		AppUtil.initConsole();
		//------------------------------------------------------------------------
		AppUtil.println("+----------------------------------------------+");
		AppUtil.println("|   m80 - MP-80,85 / MY BASIC 4000 Emulator    |");
		AppUtil.println("|          " + VERSION + "          |");
		AppUtil.println("|    Copyright (c)2016-2022 Takumi NAKAMURA    |");
		AppUtil.println("+----------------------------------------------+");
		if(h != false)
		{
			AppUtil.println("");
			AppUtil.println("usage : java -jar [-java options] m80.jar [cfg] [-options]");
			AppUtil.println("");
			AppUtil.println("\tcfg\t\tcfg FileName (default : m80.cfg)");
			AppUtil.println("\t-version\tShow Version");
			AppUtil.println("\t-help\t\tShow This Document");
		}
		// Both -help and -version exit with status 1 after the banner, before any config is read.
		if((v != false) || (h != false)) System.exit(1);
		//------------------------------------------------------------------------
		try
		{
			// With no argument, _m80.cfg is tried first, and m80.cfg is used if that can't be
			// read; m80.cfg itself is not checked here.
			if( (config == null) &&
				(!(config = new File("_m80.cfg").getCanonicalFile()).canRead()))
			{
				config = new File("m80.cfg").getCanonicalFile();
			}
		}
		catch(IOException ex)
		{
			AppUtil.reportError(null, ex);
		}
		Config cfg;
		// Config loads the file in its constructor, and a rejected release stops the program with
		// status 1 before any window appears.
		if( (AppUtil.isRejected((cfg = new Config(config)).releaseInfo)) ) System.exit(1);
		//------------------------------------------------------------------------
		Emulator emulator;
		(emulator = new Emulator(cfg)).setVisible(true);
		emulator.start();
	}


	//####################################################################################
	//# [ｺﾝｽﾄﾗｸﾀ]
	//####################################################################################
	private m80()
	{
		super();
	}


	//####################################################################################
	//# [フィールド]
	//####################################################################################
	//--------------------------------------------------------------------------------
	public			static final String VERSION =
				new StringBuffer()
					.append(AppUtil.pad(AppUtil.formatRelease("Release 1b11:20220331"), 13))
					.append(AppUtil.pad("(Ver. 1.b.63)", 13))
					.toString();

}
