package com.telvoto.telvoto.merchant.base;

/** The name of the label printer last connected, for the screens that print. */
public class PrinterNameProvider {
	public static final PrinterNameProvider INSTANCE = new PrinterNameProvider();
	private String printerName;

	public String getPrinterName() {
		return printerName;
	}

	public void setPrinterName(String printerName) {
		this.printerName = printerName;
	}
}
