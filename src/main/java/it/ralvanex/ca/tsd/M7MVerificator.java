package it.ralvanex.ca.tsd;

import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.Verify;
import it.ralvanex.ca.utils.logging.PellaVelLogger;
import it.ralvanex.cms.Signer;
import it.ralvanex.cms.Verificator;
import it.ralvanex.epc.EpcStore;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;

/**
 * Verificatore per file M7M
 *
 */
public class M7MVerificator extends Verificator {
  private final static Logger logger = PellaVelLogger.get();
  private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
  
  List<Verificator> contentVerificatore=new ArrayList<Verificator>();

  public M7MVerificator(EpcStore root_store, ConfigParameter conf) {
    super(root_store, conf);
  }

  public void addContentVerficator(Verificator ver){
    contentVerificatore.add(ver);
  }
  
  /**
   * @param in path del file in input
   * @param out path della busta in output
   * @param ControlData
   * @return esito della verifica della marca, con il livello interno se firmato
   * @throws Exception
   */
  @Override
  public Verify verifySignature(String in, String out,Date ControlData) throws Exception{
    Verify matrisign = null;
    TSRVerify objVerify = new TSRVerify();
    File objOut = null;
    try {
       if(out == null){
         objOut = File.createTempFile("TMP", ".bin");//file temporaneo : la busta
       }else{
         objOut = new File(out);
       }

      objVerify = M7MUtils.M7MVerify(in, objOut.getAbsolutePath(), conf, root_store, ControlData);//Verifica della marca temp. e divide(segmentazione del file m7m in 2)
      
      File objOutTmp=null;
      for (Verificator ver:contentVerificatore){
       try {
         objOutTmp = File.createTempFile("TMP", ".bin");//file temporaneo : la busta
          matrisign=ver.verifySignature(objOut.getAbsolutePath(), null, ControlData);//verifica del file contente la busta Cms
          // A result with no signers is turned into an exception so the catch below moves on to
          // the next verifier.
          if ((matrisign==null) ||(matrisign.getSigner().size()==0)){
            matrisign=null;
            throw new IOException("Oggetto Verifica Senza Firme");
          }
          else 
            break;          
         }catch (Throwable e){          
         }finally{
           if(objOutTmp != null)
             objOutTmp.delete();
         }        
      }
      
      // Unsigned content is not an error: the time-stamp result comes back without a sub level.
      if (matrisign==null){
        logger.info("Il Contenuto non e firmato");         
      }
      else{
        objVerify.setSubLevel(matrisign);
       //nel caso di file firmato
        for (Signer objSigner : matrisign.getSigner()){
          // Signers and marks of the inner envelope are flagged internal, apart from the outer
          // time stamp.
          objSigner.setInternal(true);

        }
        
        if (matrisign.getMark()!=null)
          for (MarkVerify objMark : matrisign.getMark()){
            objMark.setInternal(true);
          
        } 
      }
    } finally {
      // The extracted envelope is deleted only when it was a temporary file.
      if(out == null && objOut != null)
        objOut.delete();//solo il file in output
    }

    return objVerify;
  }
}
