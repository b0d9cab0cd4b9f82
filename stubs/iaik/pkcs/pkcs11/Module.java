/*
 * Stand-in: the Module class of the IAIK PKCS#11 wrapper, which org.xipki:ipkcs11wrapper lacks.
 * It hands on to that package's PKCS11Module, which loads the wrapper's JNI library and the
 * PKCS#11 library named.
 */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;

import org.xipki.pkcs11.wrapper.PKCS11Module;

public class Module {

  private final PKCS11 pkcs11;

  private Module(PKCS11 pkcs11) {
    this.pkcs11 = pkcs11;
  }

  /** Loads the PKCS#11 library (a path or a name the system loader finds). */
  public static Module getInstance(String library) throws IOException {
    return new Module(PKCS11Module.getInstance(library).getPKCS11Module());
  }

  /**
   * C_Initialize; null asks for the OS locking. A library that another Module of this process
   * already initialised is accepted as it is.
   */
  public void initialize(Object initArgs) throws PKCS11Exception {
    if (initArgs == null) {
      CK_C_INITIALIZE_ARGS args = new CK_C_INITIALIZE_ARGS();
      args.flags |= PKCS11Constants.CKF_OS_LOCKING_OK;
      initArgs = args;
    }
    try {
      pkcs11.C_Initialize(initArgs, true);
    } catch (PKCS11Exception ex) {
      if (ex.getErrorCode() != PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED) {
        throw ex;
      }
    }
  }

  /** C_Finalize. */
  public void finalize(Object args) throws PKCS11Exception {
    pkcs11.C_Finalize(args);
  }

  public PKCS11 getPKCS11Module() {
    return pkcs11;
  }
}
