package com.melretor.idre;

import com.melretor.idre.pdf.PdfDocument;
import com.melretor.idre.pdf.images.PdfImage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;

/**
MyImage. 
<hr>
*/
public final class MyImage implements Serializable
{
  private PdfImage Image=null;
  
  /**
  Empty. 
  <br>*/
  public void Empty()
  {
    Image=null;
  }
 
  /**
  IsEmpty.  
  @return If image=null.
  <br>*/
  public boolean IsEmpty()
  {
    return Image==null;
  }

  /**
  set_Image.  
  @param Img Img.
  <br>*/
  public void set_Image(PdfImage Img)
  {
    Image=Img;
  }
  
  /**
  set_ServletImage.
  @param Image Image.
  <br>*/
  public void set_ServletImage(Object Image)
  {
    this.Image=(PdfImage)Image;
  }
  
  /**
  ServletImage.  
  @return Image.
  <br>*/
  public PdfImage ServletImage()
  {
    return Image;
  }

  /**
  set_ServletImage.  
  @param buf The image buffer.
  <br>*/
  public void set_ServletImage(byte[] buf)
  {
    try
    {
      // A failed decode is logged and empties Image, so IsEmpty tells the caller.
      Image=PdfDocument.AddImage(buf,buf.length);
    }
    catch (Exception e) {
      System.err.println("[MyImage::set_ServletImage] Exception: "+e.getMessage());
      Image=null;
    }
  }
  
  /**
  width.  
  @return w.
  <br>*/
  public float width()
  {
    return Image!=null?Image.Width:0;
  }
  
  /**
  height.  
  @return h.
  <br>*/
  public float height()
  {
    return Image!=null?Image.Height:0;
  }

  /**
  LoadServletImage.  
  @param ImgPath Image path.
  @return Servlet image.
  <br>*/
  public PdfImage LoadServletImage(String ImgPath)
  {
    try (FileInputStream in=new FileInputStream(new File(ImgPath)))
    {
      BufferedInputStream bs=new BufferedInputStream(in);
      // The whole file is read with one read call into a buffer sized from the channel, so files
      // over 2 GB overflow the int size.
      int FileSize=(int)in.getChannel().size();
      byte pvData[]=new byte[FileSize];
      bs.read(pvData);
      bs.close();

      Image=PdfDocument.AddImage(pvData,pvData.length);
      
      // AddImage may return null without throwing, which is logged and returned just like the
      // exception path.
      if (Image==null)
        System.err.println("[MyImage::LoadServletImage] Image "+ImgPath+" not loaded");
      return Image;
    }
    catch (Exception e) {
      System.err.println("[MyImage::LoadServletImage] Image "+ImgPath+" Exception: "+e.getMessage());
      return null;
    }
  }
}
