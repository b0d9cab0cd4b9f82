package it.ralvanex.ca.ldap;

import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.logging.PellaVelLogger;
import it.ralvanex.ca.x509.CertStatus;
import it.ralvanex.ca.x509.X509Utils;
import it.ralvanex.ca.x509.X509Verify;
import it.ralvanex.epc.EpcStore;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.AttributeInUseException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

public class LDAPUtils 
{
	private static CertificateFactory cf ;
	static
	{
		try
		{
			cf= CertificateFactory.getInstance("X.509");
		}
		catch (CertificateException ex) 
		{
			Logger.getLogger(LDAPUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
	
	public static LDAPItem verifyX509Ldap(X509Certificate cert, Date ValidityDate, EpcStore objStore, ConfigParameter objConfig,boolean isRoot,boolean chekCRL)
	{
		FileOutputStream    objOut=null;
		LDAPItem        objRet=new LDAPItem(cert);
		X509Certificate objRoot=null;
		Date          ControlDate=null;
		
		if(ValidityDate!=null)ControlDate=ValidityDate;
		
		else ControlDate=new Date();
		
		try
		{
			cert.checkValidity(ControlDate);
			
			objRet.setValidtime(true);
		}
		catch(Exception ex)	{PellaVelLogger.get().error(null, ex);}
		
		try
		{
			if(cert.getIssuerDN().equals(cert.getSubjectDN()))
			{
				try{ cert.verify(cert.getPublicKey());}catch(Exception ex){objRoot=objStore.retriveroot(cert);}
			}
			else objRoot=objStore.retriveroot(cert);
		}catch(Exception ex){PellaVelLogger.get().error(null, ex);}
		
		if(objRoot!=null)
		{
			objRet.setValidroot(true);
			
			X509Verify verroot=verifyX509Ldap(objRoot,ValidityDate,objStore,objConfig,true,chekCRL);
			
			objRet.setRoot(verroot);
			
			try
			{
				cert.verify(objRoot.getPublicKey());
				
				objRet.setValidsign(true);
			}
			catch(Exception ex){PellaVelLogger.get().error(null, ex);}
			
			if(chekCRL)
			{	
				CertStatus crlstatus=X509Utils.retriveCRLStatus(cert, objRoot, ControlDate, objConfig,false);
				
				objRet.setCrlstatus(crlstatus.getStatus());
				
				if(crlstatus.getStatus()>=0)
					objRet.setCertstatus(crlstatus);
			}
			

		}
		else if(isRoot)
		{
			objRet.setValidroot(true);

			try
			{
				cert.verify(cert.getPublicKey());

				objRet.setValidsign(true);
			}
			catch(Exception ex){PellaVelLogger.get().error(null, ex);}

			CertStatus crlstatus=X509Utils.retriveCRLStatus(cert, objRoot, ControlDate, objConfig,true);

			objRet.setCrlstatus(crlstatus.getStatus());

			if(crlstatus.getStatus()>=0)
					objRet.setCertstatus(crlstatus);
			
		}
		else
		{
			objRet.setValidroot(false);

			objRet.setValidsign(false);
		}
		
		return objRet;
	}
        
        public static List<LDAPItem> findByName(EpcStore store, ConfigParameter conf, LdapEndPoint ldap, String nome, String cognome,String email,String codice_fiscale,boolean[] keyUsageMask,boolean chekCRL,int maxentry)
        {
            List<LDAPItem> lstReturn=null;
            
            LdapContext ctx = null;
            
            try
            {
                if(conf.getSocksProxy()!=null && !conf.getSocksProxy().equals("")) System.setProperty("socksProxyHost", conf.getSocksProxy());
                
                if(conf.getSocksProxyPort()!=null && !conf.getSocksProxyPort().equals("")) System.setProperty("socksProxyPort", conf.getSocksProxyPort());
                
                Properties env = new Properties();

                env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
                
                env.put(Context.PROVIDER_URL,ldap.getUrl());

                env.put(Context.SECURITY_AUTHENTICATION, "none");

                env.put("com.sun.jndi.ldap.connect.timeout", "5000");
                
                env.put("java.naming.ldap.attributes.binary", "userCertificate");
                
          
                
                // Create the initial context
                ctx = new InitialLdapContext(env, null);
                
                
                int pageSize = 30;
                byte[] cookie = null;
                
                ctx.setRequestControls(new Control[] { new PagedResultsControl(pageSize, Control.NONCRITICAL) });

                
                String strBase=ldap.getBase()==null?"":ldap.getBase();
                
                if(objExists(ctx,strBase)==false) throw new LDAPException("Percorso di ricerca non trovato");
                             
                //Prepara parametri di ricerca
                SearchControls ctls = new SearchControls();
                
                
                    ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                

                String query="(&";
                
                if(nome!=null && !nome.equals(""))
                {
                    query+="(givenName="+escapeFilter(nome)+")";
                }
                
                if(cognome!=null && !cognome.equals(""))
                {
                    query+="(sn="+escapeFilter(cognome)+")";
                }
                
                if(email!=null && !email.equals(""))
                {
                    query+="(mail="+escapeFilter(email)+")";
                }
                
                if(codice_fiscale!=null && !codice_fiscale.equals(""))
                {
                    query+="(cn="+escapeFilter(codice_fiscale)+"\\/*)";
                }
                
                if(query.equals("(&"))query="(cn=*\\/*)"; 
                else query+=")";

                PellaVelLogger.get().info("Query:"+query);
                
                do
                {
                    NamingEnumeration<SearchResult> lstName=ctx.search(strBase,query,ctls);

                    while(lstName.hasMore())
                    {
                        SearchResult res= lstName.next();

                        Attributes lstAttribute=res.getAttributes();

                        javax.naming.directory.Attribute objAtt=lstAttribute.get("userCertificate;binary");

                        X509Certificate cert2= (X509Certificate) cf.generateCertificate(new ByteArrayInputStream((byte[]) objAtt.get()));

                        

                        boolean[] ku=cert2.getKeyUsage();

                        boolean blnKUOK=true;

                        // a certificate without key usage is not restricted
                        if(keyUsageMask!=null && keyUsageMask.length>8 && ku!=null)
                        {
                            if(keyUsageMask[0] && !ku[0])
                            {
                                blnKUOK=false;
                            }

                            else if(keyUsageMask[1] && !ku[1])
                            {
                                blnKUOK=false;
                            }

                            else if(keyUsageMask[2] && !ku[2])
                            {
                                blnKUOK=false;
                            }

                            else if(keyUsageMask[3] && !ku[3])
                            {
                                blnKUOK=false;
                            }

                            else if(keyUsageMask[4] && !ku[4])
                            {
                                blnKUOK=false;
                            }

                            else if(keyUsageMask[5] && !ku[5])
                            {
                                blnKUOK=false;
                            }

                            else if(keyUsageMask[6] && !ku[6])
                            {
                                blnKUOK=false;
                            }

                            else if(keyUsageMask[7] && !ku[7])
                            {
                                blnKUOK=false;
                            }

                            else if(keyUsageMask[8] && !ku[8])
                            {
                                blnKUOK=false;
                            }

                        }
                        
                        if(!blnKUOK) continue;
                            
                        if(lstReturn==null)lstReturn=new LinkedList<LDAPItem>();

                        LDAPItem item=verifyX509Ldap(cert2, null, store, conf, false, chekCRL);
                        
                        //Salvo solo i valit
                        
                        if(chekCRL)
                        {
                            if(item.getCertstatus().getStatus()==X509Verify.CERT_STATUS_OK && item.isValidsign()&& item.isValidroot() && item.getCert().getNotAfter().after(new Date()))
                            {
                                 lstReturn.add(item);
                                 
                                 if(maxentry>0 && lstReturn.size()>=maxentry)
                                 {
                                     PellaVelLogger.get().info("Numero massimo di entry raggiunto");
                                     break;
                                 }
                            }
                        }
                        else 
                        {
                            lstReturn.add(item);
                            
                            if(maxentry>0 && lstReturn.size()>=maxentry)
                            {
                                PellaVelLogger.get().info("Numero massimo di entry raggiunto");
                                break;
                            }
                        }
                    }
                    
                    if(maxentry>0 && lstReturn!=null && lstReturn.size()>=maxentry) break;
                    
                    
                    Control[] controls = ctx.getResponseControls();
                      if (controls != null) 
                      {
                         for (int i = 0; i < controls.length; i++) 
                         {
                            if (controls[i] instanceof PagedResultsResponseControl) 
                            {
                               PagedResultsResponseControl prrc = (PagedResultsResponseControl)controls[i];
                               int total = prrc.getResultSize();
                               if (total != 0) 
                               {
                                  System.out.println("***************** END-OF-PAGE " +
                                     "(total : " + total + ") *****************\n");
                               }
                               else 
                               {
                                  System.out.println("***************** END-OF-PAGE " +
                                     "(total: unknown) ***************\n");
                               }
                               cookie = prrc.getCookie();
                            }
                         }
                      } 
                      else 
                      {
                         System.out.println("No controls were sent from the server");
                      }
                      // Re-activate paged results
                      ctx.setRequestControls(new Control[]{
                        new PagedResultsControl(pageSize,cookie, Control.CRITICAL) });  
                      
                }while(cookie!= null); 
                
            }
            catch(Throwable ex)
            {
                PellaVelLogger.get().error(ex.getMessage(),ex);
            }
        	finally 
		{
                    if(ctx!=null) 
                    {
                        try 
                        {
                            ctx.close();
			}	
                        catch (NamingException ex) 
                        {
                            PellaVelLogger.get().error(null, ex);
                        }
                    }
		}
            
            
            return lstReturn;
        }
	
	// Escapes characters that would alter the structure of an LDAP search filter; '*' is left as a wildcard
	private static String escapeFilter(String value)
	{
		return value.replace("\\", "\\5c").replace("(", "\\28").replace(")", "\\29").replace("\u0000", "\\00");
	}
	
	private static String uid(DirContext ctx,String name) throws NamingException
	{
		String strReturn=null;
		
		
		try
		{
			ctx.search(name, null);
			
			javax.naming.directory.Attributes attr = ctx.getAttributes(name);
	    
			NamingEnumeration<String> v=attr.getIDs();
	    
			while(v.hasMore())
			{
				String strID=v.next();
				
				if(strID.equals("uid"))
				{
					javax.naming.directory.Attribute objAtt=attr.get(strID);
					strReturn=objAtt.get().toString();
					break;
				}
			}
		}
		catch(NameNotFoundException ex)
		{
			strReturn=null;
		}
		
		return strReturn;
	}
	
  
	private static boolean objExists(DirContext ctx,String name) throws NamingException
	{
		boolean blnReturn=true;
		
		try 
		{
			ctx.search(name, null);
		}
		catch(NameNotFoundException ex)
		{
			blnReturn=false;
		}
		
		return blnReturn;
	}
	
        public static boolean addCert(String URL,String Principal,String User,String Password,String Organization,String Country,String CN,byte[] cert,String strGN,String strSN,String strEmail,String strSerialNumber) throws NamingException
	{
		boolean blnReturn=false;
		DirContext ctx = null;
		
		try 
		{
			Properties env = new Properties();

			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");

			env.put(Context.PROVIDER_URL,URL );

			env.put(Context.SECURITY_PRINCIPAL, User);

			env.put(Context.SECURITY_CREDENTIALS, Password);

			env.put(Context.SECURITY_AUTHENTICATION, "simple");

			env.put("com.sun.jndi.ldap.connect.pool", "true");

			env.put("com.sun.jndi.ldap.connect.pool.maxsize", "20");
			env.put("com.sun.jndi.ldap.connect.pool.timeout", "5000");
			env.put("com.sun.jndi.ldap.connect.timeout", "5000");
			env.put("com.sun.jndi.ldap.connect.pool.debug","fine" );
			env.put("java.naming.ldap.attributes.binary", "userCertificate");

			
			// Create the initial context
			ctx = new InitialDirContext(env);
			
			//Generazione ldap
		
                        
                        
			//Verifica esistenza nazione
			if(objExists(ctx,"c="+LDAPUtils.escapeldap(Country)+","+Principal)==false)
			{
			
				Attribute objClasses = new BasicAttribute("objectclass");
				objClasses.add("top");
				objClasses.add("country");


				Attribute objC=new BasicAttribute("c",Country);

				Attributes attributi= new BasicAttributes();

				attributi.put(objClasses);
				attributi.put(objC);

				ctx.createSubcontext("c="+LDAPUtils.escapeldap(Country)+","+Principal,attributi);
			}

			//Verifica esistenza organizzazione
			if(objExists(ctx,"o="+LDAPUtils.escapeldap(Organization)+",c="+LDAPUtils.escapeldap(Country)+","+Principal)==false)
			{
				Attribute objClasses = new BasicAttribute("objectclass");
				objClasses.add("top");
				objClasses.add("organization");


				Attribute objO=new BasicAttribute("o",Organization);

				Attributes attributi= new BasicAttributes();

				attributi.put(objClasses);
				attributi.put(objO);

				ctx.createSubcontext("o="+LDAPUtils.escapeldap(Organization)+",c="+LDAPUtils.escapeldap(Country)+","+Principal,attributi);
			}

			String strNomeUtente="";
			
			 String strStartCN=CN;

			strNomeUtente="cn="+LDAPUtils.escapeldap(CN)+",o="+LDAPUtils.escapeldap(Organization)+",c="+LDAPUtils.escapeldap(Country)+","+Principal;
			
			boolean inserito=false;
			
			int i=0;
			
			
			while(!inserito)
			{
				Attribute cn=null;

				if(objExists(ctx,strNomeUtente)==false)
				{
					
	
					Attribute objClasses = new BasicAttribute("objectclass");
					objClasses.add("top");
					objClasses.add("person");
					objClasses.add("inetOrgPerson");

					if(i!=0) cn=new BasicAttribute("cn",CN+"("+i+")");
		
					else	 cn=new BasicAttribute("cn",CN);

					Attribute sn=null;

					if(strSN!=null)	sn=new BasicAttribute("sn",strSN);

					else sn=new BasicAttribute("sn","non presente");

					Attribute certa=new BasicAttribute("userCertificate;binary",true);


					certa.add(0,cert);

					Attributes attributi= new BasicAttributes();

					attributi.put(objClasses);
					attributi.put(cn);
					attributi.put(sn);
					
					if(strGN!=null) attributi.put(new BasicAttribute("gn",strGN));
					if(strEmail!=null) attributi.put(new BasicAttribute("mail",strEmail));
					if(strSerialNumber!=null) attributi.put(new BasicAttribute("uid",strSerialNumber));
	
					attributi.put(certa);

					ctx.createSubcontext(strNomeUtente,attributi);
					
					inserito=true;
	
					blnReturn=true;
	
					PellaVelLogger.get().info("Inserito con CN:"+strNomeUtente);
				}
				else
				{
					String strUID=uid(ctx,strNomeUtente);
					
					if(strUID!=null && strSerialNumber!=null && strSerialNumber.equals(strUID))
					{
						try
						{
							ModificationItem[] mods = new ModificationItem[1];

							Attribute certa=new BasicAttribute("userCertificate;binary",true);
							
							certa.add(0,cert);

							mods[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE,certa);

							ctx.modifyAttributes(strNomeUtente,mods);
							
							inserito=true;

							blnReturn=true;
							
							PellaVelLogger.get().info("Inserito con CN:"+strNomeUtente);

						}
						catch(AttributeInUseException use)
						{
							inserito=true;
							
							blnReturn=false;

							PellaVelLogger.get().info("Gia presente");
							break;
						}
					}
					else if(strUID==null)
					{
						if(strSerialNumber==null)
						{
							try
							{
								ModificationItem[] mods = new ModificationItem[1];

								Attribute certa=new BasicAttribute("userCertificate;binary",true);

								certa.add(0,cert);

								mods[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE,certa);

								ctx.modifyAttributes(strNomeUtente,mods);


								inserito=true;

								blnReturn=true;
								PellaVelLogger.get().info("Inserito con CN:"+strNomeUtente);
							}
							catch(AttributeInUseException use)
							{
								inserito=true;
									
								blnReturn=false;
								PellaVelLogger.get().info("Gia presente");
								break;
							}
					
						}
						else
						{
							i++;
								strNomeUtente="cn="+LDAPUtils.escapeldap(CN)+"("+i+")"+",o="+LDAPUtils.escapeldap(Organization)+",c="+LDAPUtils.escapeldap(Country)+","+Principal;
								
						
							PellaVelLogger.get().info("Nuovo Tentativo");
						}
					}
					else
					{
							i++;
								strNomeUtente="cn="+LDAPUtils.escapeldap(CN)+"("+i+")"+",o="+LDAPUtils.escapeldap(Organization)+",c="+LDAPUtils.escapeldap(Country)+","+Principal;
						
						PellaVelLogger.get().info("Nuovo Tentativo");
					}
				}

				
			}
		
		}
		
		catch(Exception ex)
		{
			
			PellaVelLogger.get().error(ex.getMessage());
			PellaVelLogger.get().error("Errore in fase di inserimento");
		}
		
		finally 
		{
			if(ctx!=null)
			{
				ctx.close();
			}
		}
		
		return blnReturn;
		
	}
	
	private static String escapeldap(String name)
	{
		// a backslash goes in hex (\5C), which JNDI's name parsing leaves as it is; a leading #
		// or space and a trailing space are escaped
		name = name.replace("\\", "\\5C").replaceFirst("^([# ])", "\\\\$1").replaceFirst(" $", "\\\\ ");
		return name.replace("/", "\\/").replace("+", "\\+").replace("\"", "\\\"").replace("<","\\<").replace(">","\\>").replace(";","\\;").replace(",","\\,");
	}
        
        public static boolean aggiornaDB(Connection objConn,String Common_name,int cod_enroll,int cod_odr)
        {
            return true;
        }
}
