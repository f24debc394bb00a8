package palio;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.Date;

/**
 * Writer template class for error messages
 */
public abstract class ErrorFormatter {

  /**
   * write error message to writer
   * 
   * @param writer target writer
   * @param message error message
   * @param exc exception or other error detail, may be null
   * @throws IOException 
   */
  public abstract void writeError(PrintWriter writer,String message,Object exc) throws IOException;

  /**
   * HTML style representation
   */
  public static final ErrorFormatter HTML_STYLE=new ErrorFormatter(){
    @Override
    public void writeError(PrintWriter writer,String message,Object exc) throws IOException {
      writer.println("<br/><b>");
      writer.print("ERROR - ");
      writer.print(Utils.timeStampFormat2.format(new Date()));
      writer.print(" : ");
      writer.print(message);
      writer.print("</b><br/>");
      writer.println();
      if(exc!=null) {
        // SQLException details are shown through toString in parentheses instead of as a stack
        // trace; any other non-Throwable detail takes the same path.
        if(exc instanceof Throwable && !(exc instanceof SQLException)) {
          printStackTrace(writer,(Throwable)exc);
        } else {
          writer.print(" (");
          writer.print(exc);
          writer.print(")");
        }
      }
      writer.println("<br/>");
    }

  };

  /**
   * Write stack trace, one HTML line per trace line
   * 
   * @param out target writer
   * @param ex exception to write
   */
  public static void printStackTrace(PrintWriter out,Throwable ex) {

    StringWriter sw=new StringWriter();
    PrintWriter w=new PrintWriter(sw);
    ex.printStackTrace(w);
    // Closing flushes w, so the buffer holds the whole trace before it is read.
    w.close();
    String stackTrace=sw.getBuffer().toString();

    int  nBeg=0,nEnd;
    // Each '\n' becomes "<br/>". A trace ending in a newline gets a trailing empty line, e.g.
    // "A\n\tat B\n" gives "A<br/>\tat B<br/><br/>".
    while((nEnd=stackTrace.indexOf('\n',nBeg))!=-1) {
      out.print(stackTrace.substring(nBeg,nEnd));
      out.print("<br/>");
      nBeg=nEnd+1;
    }
    out.print(stackTrace.substring(nBeg));
    out.print("<br/>");
  }

}
