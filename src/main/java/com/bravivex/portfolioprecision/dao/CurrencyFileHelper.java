/*
 * Parses a binary currency file of back-to-back records into a map keyed by currency code. Each
 * record holds a code of up to five bytes padded with zero bytes, a one-byte length and
 * description, an exchange-rate double in files whose major version is not 1, then a risk-free
 * rate and a cumulative risk-free rate, all big-endian doubles as DataInputStream reads them.
 * Reading stops at the first IOException, normally the end of the stream, and the records read so
 * far are returned.
 */
package com.bravivex.portfolioprecision.dao;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

class CurrencyFileHelper {
	
	static final String CURRENCY_FILE_NAME = "Currency";

	static Map<String,AxiomaCurrencyObject> readCurrencyFile(InputStream currencyFileInputStream, int dbMasterMajorVersion, int dbMasterMinorVersion)
	{
		Map<String, AxiomaCurrencyObject> currencyMap = new HashMap<>();
		
		DataInputStream is=new DataInputStream(currencyFileInputStream);
		
		byte[] buf=new byte[256];
		
		String currentCurrencyCode="", currentCurrencyDesc="";
		double currentExchangeRate=Double.NaN, rfr, currentCumulativeRiskFreeRate;

		while(true)
		{
			try {
				is.readFully(buf, 0, 5);

				int len=0;

				// The code ends at the first zero byte or after five bytes, so "USD" followed by
				// two zero bytes gives "USD".
				for(; len<5 && buf[len] != 0; len++);

				currentCurrencyCode = new String(buf, 0, len, DbProviderDAO.CHAR_ENCODING);

				// The length is one unsigned byte, and the buffer holds 256 bytes.
				len=is.readUnsignedByte();
				is.readFully(buf, 0, len);
				currentCurrencyDesc = new String(buf, 0, len, DbProviderDAO.CHAR_ENCODING);

				// Version 1 records have no exchange-rate field. Later versions have it, but it is
				// only kept when the major version is at least 2 and the minor at least 1;
				// otherwise it is read and discarded to stay aligned, and the rate is NaN.
				boolean isFileVersion1 = dbMasterMajorVersion==1; 
				boolean readExchangeRate = dbMasterMajorVersion>=2 && dbMasterMinorVersion>=1;
				if(!isFileVersion1)
				{
					if(readExchangeRate)
						currentExchangeRate = is.readDouble();
					else
					{
						currentExchangeRate = Double.NaN;
						is.readDouble(); //value is skipped
					}
				}
				else
					currentExchangeRate = Double.NaN;

				rfr=is.readDouble();
				currentCumulativeRiskFreeRate=is.readDouble();

				// A record is stored only after every field is read, so one cut off by the end of
				// the stream is dropped; a repeated code replaces the earlier entry.
				AxiomaCurrencyObject currentCurrencyObject = new AxiomaCurrencyObject(currentCurrencyCode, currentCurrencyDesc, currentExchangeRate, rfr, currentCumulativeRiskFreeRate);
				currencyMap.put(currentCurrencyCode, currentCurrencyObject);		
			} catch (IOException ex) {
				// end of data (or read error): close and return what was read
				try {
					is.close();
					return currencyMap;
				} catch (IOException ex1) {
					Logger.getLogger(CurrencyFileHelper.class).warn(ex1);
				}
			}
		}
	}
}
