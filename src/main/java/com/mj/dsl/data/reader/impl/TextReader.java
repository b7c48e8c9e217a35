/*
 * A CSVReader under another name: each constructor passes the file name and, where given, the
 * charset and delimiter straight to the matching CSVReader constructor.
 */
package com.mj.dsl.data.reader.impl;

import com.mj.dsl.exception.DataException;

import java.io.IOException;

public class TextReader extends CSVReader {

	public TextReader(String file) throws IOException,DataException {
		super(file);
	}

	public TextReader(String file,char dilimiter) throws IOException,DataException{
		super(file,dilimiter);
	}
	public TextReader(String file, String charset,char dilimiter) throws IOException,DataException{
		super(file,charset,dilimiter);
	}
	

}
