package ru.pelrevel.full.hfpager;

import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicInteger;

public class MicroShell {
    public static final int OUTPUT_PROCESS_BUFFER_LENGTH = 8192;
    /**
     * Trim starts once the buffer passes 7168 chars (8192 - 1024), which keeps appends within the
     * initial capacity.
     */
    public static final int OUTPUT_PROCESS_BUFFER_THRESHOLD = OUTPUT_PROCESS_BUFFER_LENGTH - 1024;
    /**
     * Each trim removes the oldest 1023 chars, so the buffer holds roughly the most recent output.
     */
    public static final int OUTPUT_PROCESS_BUFFER_CUT = 1023; // 1k

    private boolean isFinished = false;
    /**
     * Sentinel for "no exit value yet"; Exec returns -9999 on failure but leaves iRetVal at this
     * value.
     */
    private int iRetVal = -9999999;
    /**
     * Shared by both gobblers, so it counts stdout and stderr lines together.
     */
    AtomicInteger aiStringCounter = new AtomicInteger();

    public StringBuffer sbStdOutput;
    public StringBuffer sbStdError;

    private TextView tvStdOutput;
    private TextView tvStdError;
    private boolean bUseStdOutputString;
    private boolean bUseStdErrorString;
    private boolean bDoStdOutputSystemPrint;
    private boolean bDoStdErrorSystemPrint;

    /**
     *      MicroShell sh = new MicroShell( tvOut, tvErr, true, true, true, false, true, true, false );
     *      sh.Exec( new String[]{"sleep","30"} );
     *
     * @param tvStdOutput TextView view to show "STDOUT"
     * @param tvStdError TextView view to show "STDERR"
     * @param _bUseStdOutputString  usage flag ( if true will collect in memory string ( need for use "shared" string )
     * @param _bUseStdErrorString  usage flag ( if true will collect in memory string ( need for use "shared" string )
     * @param _bDoStdOutputSystemPrint  usage flag ( use command line system output )
     * @param _bDoStdErrorSystemPrint  usage flag ( use command line system output )
     * @param createStdOutputBuffer  flag for create of new memory buffer and use with StdOutput
     * @param createStdErrorBuffer   flag for create of new memory buffer and use with StdError
     * @param useSharedBuffer  flag which means - both StdOutput and StdError will write to same (new-created) buffer
     */
    public MicroShell(TextView tvStdOutput
            , TextView tvStdError
            , boolean _bUseStdOutputString
            , boolean _bUseStdErrorString
            , boolean _bDoStdOutputSystemPrint
            , boolean _bDoStdErrorSystemPrint
            , boolean createStdOutputBuffer
            , boolean createStdErrorBuffer
            , boolean useSharedBuffer ) {
        if( useSharedBuffer ) {
            sbStdOutput = new StringBuffer( OUTPUT_PROCESS_BUFFER_LENGTH );
            // With a shared buffer both streams append into one StringBuffer; its synchronized
            // methods keep single appends whole, but lines from the two streams interleave.
            sbStdError = sbStdOutput;
        }else{
            sbStdOutput = createStdOutputBuffer ? new StringBuffer( OUTPUT_PROCESS_BUFFER_LENGTH ) : null;
            sbStdError = createStdErrorBuffer ? new StringBuffer( OUTPUT_PROCESS_BUFFER_LENGTH ) : null;
        }
        this.tvStdOutput = tvStdOutput;
        this.tvStdError  = tvStdError;
        this.bUseStdOutputString = _bUseStdOutputString;
        this.bUseStdErrorString = _bUseStdErrorString;
        this.bDoStdOutputSystemPrint = _bDoStdOutputSystemPrint;
        this.bDoStdErrorSystemPrint = _bDoStdErrorSystemPrint;
    }

    private void Sleep( int ms ){
        try { Thread.sleep(ms); } catch (InterruptedException e) {  e.printStackTrace(); }
    }

    public boolean IsFinished(){
        return isFinished;
    }

    public int GetExitVal(){
        return iRetVal;
    }

    public int GetStringCounter(){
        return aiStringCounter.get();
    }

    /**
     * Resets the same state Exec resets at its start, except for the buffers.
     */
    public void ClearFinished(){
        isFinished = false;
        iRetVal = -9999999;
        aiStringCounter.set( 0 );
    }

    class StreamGobbler extends Thread
    {
        InputStream is;
        String type;
        private boolean doSystemPrint;
        private TextView tvOutput;
        private StringBuffer sbOutput;
        private AtomicInteger StringCounter;

        StreamGobbler(InputStream is, String type, boolean doSystemPrint , TextView tvOutput, StringBuffer sbOutput, AtomicInteger StringCounter  )
        {
            this.is = is;
            this.type = type;
            this.doSystemPrint = doSystemPrint;
            this.tvOutput = tvOutput;
            this.sbOutput = sbOutput;
            this.StringCounter = StringCounter;
        }
        public void run()
        {
            try
            {
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line=null;
                while ( (line = br.readLine()) != null)
                {
                    StringCounter.incrementAndGet();
                    if( doSystemPrint) System.out.println(type + "> " + line);
                    if( tvOutput != null ) {
                        final String line1 = line + "\n";
                        // Lines are read on a background thread, so TextView updates are posted to
                        // the view's UI thread.
                        tvOutput.post(new Runnable() {
                            @Override
                            public void run() {
                                tvOutput.append(line1);
                            }
                        });
                    }
                    if( sbOutput != null ) {
                        // The length check and the delete are separate calls, so with a shared
                        // buffer both threads may trim at once.
                        if( sbOutput.length() > OUTPUT_PROCESS_BUFFER_THRESHOLD ) {
                            // now cut the piece of output
                            sbOutput.delete(0, OUTPUT_PROCESS_BUFFER_CUT);
                        }
                        sbOutput.append(line + "\n");
                    }
                }
                br.close();
            } catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
    }

    /**
     * Executes the command and waits for it to finish.
     * Returns the exit value of the process, or -9999 on failure.
     */
    public int Exec(String cmd )
    {
        isFinished = false;
        iRetVal = -9999999;
        aiStringCounter.set( 0 );
        if( sbStdOutput != null && sbStdOutput.length() > 0 ) sbStdOutput.setLength( 0 );
        if( sbStdError != null && sbStdError.length() > 0 ) sbStdError.setLength( 0 );
        Process proc = null;
        try {
            proc = Runtime.getRuntime().exec(cmd);
            // any error message?
            StreamGobbler errorGobbler = new
                    StreamGobbler(proc.getErrorStream(), "ERROR", bDoStdErrorSystemPrint, tvStdError, sbStdError, aiStringCounter );
            // any output?
            StreamGobbler outputGobbler = new
                    StreamGobbler(proc.getInputStream(), "OUTPUT", bDoStdOutputSystemPrint, tvStdOutput, sbStdOutput, aiStringCounter );
            // kick them off
            errorGobbler.start();
            // Both streams are drained concurrently so the child cannot block on a full pipe
            // before waitFor returns.
            outputGobbler.start();
            int exitVal = proc.waitFor();
            // Joining after waitFor makes sure every line is collected before isFinished is set.
            errorGobbler.join();
            outputGobbler.join();
            isFinished = true;
            iRetVal = exitVal;
            return exitVal;
        } catch (Throwable e) {
            e.printStackTrace();
            if( proc != null ) proc.destroy();
            isFinished = true;
            // -9999 marks a failure to start or wait; iRetVal keeps its sentinel value.
            return -9999;
        }
    }

    /**
     * Same as Exec(String) but takes argv directly, so arguments containing spaces are not split.
     */
    public int Exec(String[] cmd )
    {
        isFinished = false;
        iRetVal = -9999999;
        aiStringCounter.set( 0 );
        if( sbStdOutput != null && sbStdOutput.length() > 0 ) sbStdOutput.setLength( 0 );
        if( sbStdError != null && sbStdError.length() > 0 ) sbStdError.setLength( 0 );
        Process proc = null;
        try {
            proc = Runtime.getRuntime().exec(cmd);
            // any error message?
            StreamGobbler errorGobbler = new
                    StreamGobbler(proc.getErrorStream(), "ERROR", bDoStdErrorSystemPrint, tvStdError, sbStdError, aiStringCounter );
            // any output?
            StreamGobbler outputGobbler = new
                    StreamGobbler(proc.getInputStream(), "OUTPUT", bDoStdOutputSystemPrint, tvStdOutput, sbStdOutput, aiStringCounter );
            // kick them off
            errorGobbler.start();
            outputGobbler.start();
            int exitVal = proc.waitFor();
            errorGobbler.join();
            outputGobbler.join();
            isFinished = true;
            iRetVal = exitVal;
            return exitVal;
        } catch (Throwable e) {
            e.printStackTrace();
            if( proc != null ) proc.destroy();
            isFinished = true;
            return -9999;
        }
    }
}
