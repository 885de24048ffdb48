/*
 * Sends one transaction to an external program through files: the request text goes to infile.001
 * in the thread's directory, then process polls once a second for outfile.001, reads it and
 * returns what storePayResult reports for the parsed reply.
 */
package de.mibetix.pay.service.elpay;

import de.mibetix.pay.beans.PayTransaction;
import de.mibetix.pay.service.IPayResultListener;
import de.mibetix.pay.service.PayThread;

import java.io.File;
import java.io.IOException;

public class ElPayThread extends PayThread
{

    public ElPayThread (IPayResultListener listener, File dir)
    {
        super(listener, dir);
    }

    @Override
    protected boolean process(PayTransaction payTransaction) throws IOException
    {
        String inFile = ElpayUtils.getInContent(payTransaction);
        ElpayUtils.write(dir, "infile.001", inFile);

        // Counts checks, not seconds: each failed check sleeps about one second, so the file is
        // checked at most 180 times before process gives up with false.
        int timeout = 180; // 3 minutes
        File outFile = new File(dir, "outfile.001");
        while (true)
        {
            if (timeout <= 0 || super.isStop())
            {
                return false;
            }

            timeout --;
            if (outFile.exists())
            {
                break;
            }
            
            try
            {
                Thread.sleep(1000);
            }
            catch (Exception ignored) { }
        }

        String outFileContent = ElpayUtils.read(dir, "outfile.001", true);
        return this.storePayResult(ElpayUtils.parseOutContent(payTransaction, outFileContent)); 
    }
    
}
