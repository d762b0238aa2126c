/*
 * Turns the bytes of an image file into a pdf image stream. FromBytes decodes the image with
 * ImageIO, then writes the red, green and blue byte of each pixel, row by row from the top,
 * through a deflater into Data. FormatObject builds the stream dictionary in Dict, which
 * PdfDocument.Save writes ahead of Data.
 */
package com.melretor.idre.pdf.images;

import com.melretor.idre.pdf.PdfDictionary;
import com.melretor.idre.pdf.PdfObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

/*
	Image XObject: the decoded pixels as 8 bit RGB, compressed with /FlateDecode.
*/
public class PdfImage extends PdfObject implements Serializable
{
	public int Width = 0;
	public int Height = 0;

	public PdfImage()
	{
		HasStream = true;
	}

	// Decodes an image file (any format ImageIO reads); returns null if it is not an image
	public static PdfImage FromBytes(byte[] Buf, int Len) throws IOException
	{
		// Only the first Len bytes are read; ImageIO.read gives null when no reader recognizes
		// them.
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(Buf, 0, Len));
		if (img == null)
			return null;
		PdfImage pi = new PdfImage();
		pi.Width = img.getWidth();
		pi.Height = img.getHeight();
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DeflaterOutputStream out = new DeflaterOutputStream(bo);
		for (int y = 0; y < pi.Height; y++)
			for (int x = 0; x < pi.Width; x++)
			{
				// write keeps the low 8 bits, so 0xFF336699 gives 0x33, 0x66, 0x99; alpha is
				// dropped.
				int rgb = img.getRGB(x, y);
				out.write(rgb >> 16);
				out.write(rgb >> 8);
				out.write(rgb);
			}
		// Closing finishes the deflate stream; Data taken before this would be incomplete.
		out.close();
		pi.Data = bo.toByteArray();
		pi.DataSize = pi.Data.length;
		return pi;
	}

	@Override
	public void FormatObject()
	{
		Dict = new PdfDictionary();
		Dict.Add("/Type", "/XObject");
		Dict.Add("/Subtype", "/Image");
		Dict.Add("/Width", Width);
		Dict.Add("/Height", Height);
		Dict.Add("/ColorSpace", "/DeviceRGB");
		Dict.Add("/BitsPerComponent", 8);
		Dict.Add("/Filter", "/FlateDecode");
		// The compressed size, so it must match Data.
		Dict.Add("/Length", DataSize);
		super.FormatObject();
	}
}
