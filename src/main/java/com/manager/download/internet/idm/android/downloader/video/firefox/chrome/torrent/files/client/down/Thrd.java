/*
 * Downloads one byte range of a link over a raw socket. Each thread sends its own HTTP/1.0 GET,
 * over TLS when the scheme asks for it, and parses the response header by hand. It then streams
 * the body into Load.Save until the task's flag leaves LINK_START. The Link object is shared by
 * all threads of one download and holds cookies, the referer and range switches, size, length and
 * messages; each Task holds one thread's number, seek and end. Only thread 0 takes size and file
 * name from the header and may start further Thrd instances, registering each in down.peer first.
 */
package com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.down;

import android.content.Intent;

import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.ANote;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.Back;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.Cont;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.Pref;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.R;
import com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client.Web;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

class Thrd extends Thread
{
  /**
   * Shared by every thread of the same download, so the cookie, referer, range, size and length
   * written here are shared with the others.
   */
  private Link down;
  /**
   * Receives body bytes through Save and supplies the notice ids passed to ANote.
   */
  private Load load;
  /**
   * This thread's own part: its flag, number, seek and end drive every request and decide when the
   * loop exits.
   */
  private Task task;
  /**
   * Connection of the current attempt; replaced on each retry.
   */
  private Socket sock;

  Thrd(Link link, Load load, Task task) {
    this.down = link;
    this.load = load;
    this.task = task;
  }

  /**
   * Closes the socket and nulls the field.
   */
  private void Close() {
    // Any failure is ignored, including the NullPointerException from a null socket, so every exit
    // path can call Close.
    try { this.sock.close(); } catch (Throwable e) {
    }
    this.sock = null;
  }

  /**
   * Keeps only what follows the last '/' or '\\', so "a/b\\c.zip" gives "c.zip"; a bare "." or
   * ".." becomes the empty string.
   */
  private static String baseName(String name) {
    int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
    if (cut != -1) name = name.substring(cut + 1);
    if (name.equals(".") || name.equals("..")) return "";
    return name;
  }

  @Override
  public void run() {
    // Without a task the thread ends at once and never reports to the peer.
    if (this.task == null) return;

    if (Pref.DOWN_SPEED() <= 0) Pref.Loads();

    // The preference is multiplied by 1000 to give milliseconds; zero or negative falls back to
    // 500 ms.
    int timeout = Pref.DOWN_TIMEOUT() * 1000;
    if (timeout <= 0) timeout = 500;
    // Staggers the starts by 100 ms per task number, so thread 3 waits 300 ms before its first
    // request.
    Cont.Sleep(this.task.number * 100);

    // address is rewritten by redirects, while down.link keeps the original URL for the Referer
    // header and the host checks.
    String address = this.down.link.substring(0);
    String cacheHeaders = "Pragma: no-cache\r\nCache-Control: no-cache\r\n";
    String agentHeaders = "User-Agent: " + Hosts.getUseragent(this.down) + "\r\nAccept: */*\r\n\r\n";
    boolean https = false;
    int port = 0;
    int errors = 0;
    int sleepTime = 0;
    // Every retry and redirect comes back here; any flag other than LINK_START or LINK_SIZE ends
    // the loop.
    while ((this.task.flag == Cont.LINK_START) | (this.task.flag == Cont.LINK_SIZE))
    {
      // While there is no network the thread waits a second and counts no error.
      if (!Cont.ConnStat())
      {
        Cont.Sleep(1000L);
        continue;
      }

      // Every pass counts, including redirects and reconnects after a partial body; with
      // DOWN_ERRORS at 5 the fifth pass fails before connecting, so at most four requests go out.
      errors++; if (errors == Pref.DOWN_ERRORS()) {
        this.down.mess = Cont.String(R.string.down16);
        this.task.flag = Cont.LINK_ERROR;
        break;
      }

      // Only a leading scheme is stripped, so a target with none keeps the previous https setting.
      if (address.startsWith("http://")) {
        address = address.substring(7);
        https = false;
      } else if (address.startsWith("https://")) {
        address = address.substring(8);
        https = true;
      }

      String path;
      String host;
      // Example: "host:8080/dir/f.zip" splits into host "host:8080" and path "/dir/f.zip"; the
      // port step then gives port 8080 and host "host".
      int slash = address.indexOf("/");
      if (slash != -1) { path = address.substring(slash);
        host = address.substring(0, slash);
      } else {
        path = "";
        host = address.substring(0);
      }
      int colon = host.indexOf(":");
      port = 0;
      if (colon != -1) {
        // An unparsable port leaves 0, which the next line turns into 80 or 443 by scheme.
        try { port = Integer.parseInt(host.substring(colon + 1)); } catch (Throwable e) {
        }
        host = host.substring(0, colon);
      }
      if (port == 0) if (!https) port = 80; else port = 443;
      String request = "GET " + path + " HTTP/1.0\r\n";
      String hostHeader = "Host: " + host + "\r\n";
      // The Referer sent is the original link, not the current redirect address.
      String refererHeader = this.down.referer == 0 ? "" : "Referer: " + this.down.link + "\r\n";
      String cookieHeader = this.down.cookies.length() == 0 ? "" : "Cookie: " + this.down.cookies + "\r\n";
      // Omitted when down.range is 1; otherwise it runs from task.seek to task.end, so seek 1000
      // with end -1 gives "bytes=1000-".
      String rangeHeader = this.down.range == 1 ? "" : "Range: bytes=" + this.task.seek + "-" + (this.task.end == -1L ? "" : String.valueOf(this.task.end)) + "\r\n";
      // agentHeaders ends with the blank line, so it must stay last.
      String requestText = request + hostHeader + refererHeader + cookieHeader + rangeHeader + cacheHeaders + agentHeaders;

      int dataLength = 0;
      String rawHeader = "";
      String header = "";
      boolean headerFound = false;
      byte[] data;
      try
      {
        data = new byte[Pref.DOWN_BUFFER()];
        // sleepTime is the pause between body reads, buffer over speed: 8192 / 64 gives 128 ms. An
        // exception here, such as division by zero, falls back to a 4 KB buffer and 10 ms. With
        // speed 961 it keeps its previous value, 0 on the first pass.
        if (Pref.DOWN_SPEED() != 961) sleepTime = Pref.DOWN_BUFFER() / Pref.DOWN_SPEED();
      } catch (Throwable e) {
        data = new byte[4096]; sleepTime = 10;
      }

      try
      {
        if (!https) this.sock = new Socket(); else {
          this.sock = SSLSocketFactory.getDefault().createSocket();
          // The handshake checks that the certificate names the host.
          SSLParameters params = ((SSLSocket)this.sock).getSSLParameters();
          params.setEndpointIdentificationAlgorithm("HTTPS");
          ((SSLSocket)this.sock).setSSLParameters(params);
        }
        // The same timeout bounds the connect and every later read.
        this.sock.setSoTimeout(timeout);
        this.sock.connect(new InetSocketAddress(host, port), timeout);
      } catch (UnknownHostException e) {
        // An unknown host is final and ends the loop without a retry.
        this.down.mess = Cont.String(R.string.down2);
        this.task.flag = Cont.LINK_ERROR;
        Close(); break;
      } catch (SocketTimeoutException e) {
        // A connect timeout retries after 100 ms; other I/O errors wait the full timeout first.
        Close(); Cont.Sleep(100L); continue;
      } catch (IOException e) {
        Close(); Cont.Sleep(timeout); continue;
      } catch (Throwable e) {
        // Any other failure raises the timeout to 16 s for the next attempt.
        timeout = 16000;
        continue;
      }
      // A stop, or a false Back.Flag, returns at once and skips the peer.Next call at the end of
      // run.
      boolean stopped = (!Back.Flag) | (this.task.flag == Cont.LINK_STOP);
      if (stopped) { Close(); return; }
      InputStream input;
      try
      {
        input = this.sock.getInputStream();
        OutputStream output = this.sock.getOutputStream();
        output.write(requestText.getBytes());
        stopped = (!Back.Flag) | (this.task.flag == Cont.LINK_STOP);
        if (stopped) { Close(); return; }

        Cont.Sleep(100L);
        // The header arrives in chunks of up to 768 bytes, appended to data at dataLength, so data
        // holds every byte received so far.
        byte[] info = new byte[768];
        while ((this.task.flag == Cont.LINK_START) | (this.task.flag == Cont.LINK_SIZE)) {
          int infoLength = input.read(info);
          stopped = (!Back.Flag) | (this.task.flag == Cont.LINK_STOP);
          if (stopped) { Close(); return; }
          if (infoLength == -1) {
            break;
          }
          System.arraycopy(info, 0, data, dataLength, infoLength);

          dataLength += infoLength;

          StringBuilder chars = new StringBuilder();
          // One char per byte keeps an index in header equal to the same byte's offset in data,
          // which the copy below relies on.
          for (int j = 0; j < infoLength; j++) chars.append((char)info[j]);
          String text = chars.toString();

          header = header + text;

          // the header ends at the first empty line
          String separator = "\r\n";
          // The blank line is searched for in all the header read so far, so it may span two
          // reads; "\n\n" is tried only when the response starts with "HTTP/".
          int end = header.indexOf(separator + separator);
          if ((end == -1) & header.startsWith("HTTP/")) {
            separator = "\n";
            end = header.indexOf(separator + separator);
          }
          if (end == -1) {
            // The limit is checked after each chunk, so up to 8192 bytes can be read before the
            // header is abandoned.
            if (dataLength > 7424) break;
            continue;
          }
          // rawHeader keeps the line breaks for the file name search; header becomes words
          // separated by spaces.
          rawHeader = header.split(separator + separator)[0];

          header = rawHeader.replaceAll("\r\n", " ").replaceAll("\n", " ");
          // body bytes that came with the header go to the start of the buffer
          dataLength -= end + separator.length() * 2;
          System.arraycopy(data, end + separator.length() * 2, data, 0, dataLength);
          headerFound = true;
          break;
        }
      }
      catch (SocketTimeoutException e)
      {
        Close();
        Cont.Sleep(100L);
        continue;
      }
      catch (IOException e)
      {
        Close();
        Cont.Sleep(timeout);
        continue;
      } catch (Throwable e) {
        Close();
        continue;
      }
      if (headerFound) {
        ArrayList<String> words = new ArrayList<>();
        // With empty words dropped, words[1] is the status of a line like "HTTP/1.1 206 Partial
        // Content", and each header value follows its name word.
        for (String word : Arrays.asList(header.split(" "))) {
          if ((word.length() != 0) & (word.compareTo(" ") != 0)) words.add(word);
        }

        boolean rangeNotSatisfiable = false;
        String code;
        String codeClass;
        try {
          // "206" gives class "2"; a missing or short status word ends the download with an error.
          code = words.get(1).substring(0, 3);
          codeClass = code.substring(0, 1);
        } catch (Throwable e) {
          this.down.mess = Cont.String(R.string.down5);
          this.task.flag = Cont.LINK_ERROR;
          Close();
          break;
        }

        int cookie = words.indexOf("Set-Cookie:");
        // Only the first Set-Cookie and its first word are kept, replacing any earlier cookies:
        // "Set-Cookie: id=5; path=/" stores "id=5;".
        if ((cookie != -1) & (cookie != words.size() - 1)) this.down.cookies = words.get(cookie + 1);

        // Counts only for a LINK_SIZE task with BRWR_AUTO on; "text/html" may appear anywhere in
        // the header.
        boolean htmlPage = Pref.BRWR_AUTO & this.task.flag == Cont.LINK_SIZE & header.indexOf("text/html") != -1;

        if ((!Cont.VKontackte(this.down.link)) & htmlPage) {
          // The first redirect to an HTML page is retried once at the same address with a Referer;
          // a later one goes on to the redirect handling below.
          if ((this.down.referer == 0) & (codeClass.compareTo("3") == 0)) { this.down.referer = 1; Close(); continue; }
          if (codeClass.compareTo("3") != 0) {
            // Any other HTML reply opens the link in the Web activity, unless the link is silent
            // or not starting, and ends this download with an error.
            if ((!this.down.silentflag) & (this.down.flag == Cont.LINK_START))
              Cont.Activity(new Intent(Cont.This, Web.class).putExtra("android.intent.extra.TEXT", this.down.link).putExtra("ModeE", 1));
            this.down.webflag = true;
            this.down.mess = Cont.String(R.string.s2433);
            this.task.flag = Cont.LINK_ERROR;
            Close();
            break;
          }
        }

        if (codeClass.compareTo("3") == 0) {
          // A 3xx without a usable Location goes on as a normal reply.
          int location = words.indexOf("Location:");
          if ((location != -1) & (location != words.size() - 1)) {
            address = words.get(location + 1);
            // Targets shorter than 12 chars, such as "/file.zip", are treated as unusable; a longer
            // one without a host goes to the same host and port.
            if (address.length() < 12)
            {
              this.down.mess = (Cont.String(R.string.down3) + " (");
              if (code.compareTo("305") == 0) down.mess = (this.down.mess + Cont.String(R.string.s226305));
              else this.down.mess = (this.down.mess + Cont.String(R.string.s2261) + " " + code);
              this.down.mess += ")";
              this.task.flag = Cont.LINK_ERROR;
              Close();
              break;
            }
            // "/files/big.zip" on host x, port 443, becomes "x:443/files/big.zip"; with no scheme
            // in it, https keeps its value.
            if (address.startsWith("/")) address = host + ":" + port + address;
            Close();
            continue;
          }
        }
        else if (codeClass.compareTo("4") == 0) {
          // Any 4xx except 416 is final; 416 is resolved below once the size is known.
          if (code.compareTo("416") != 0) {
            if (Cont.VKontackte(this.down.link)) { this.down.mess = Cont.String(R.string.s2262);
              ANote.Start(this.load.NOTE_BADLINK);
            }
            else {
              this.down.mess = (Cont.String(R.string.down4) + " (");
              if (code.compareTo("400") == 0) down.mess = (this.down.mess + Cont.String(R.string.s226400));
              else if (code.compareTo("401") == 0) down.mess = (this.down.mess + Cont.String(R.string.s226401));
              else if (code.compareTo("403") == 0) down.mess = (this.down.mess + Cont.String(R.string.s226403));
              else if (code.compareTo("404") == 0) down.mess = (this.down.mess + Cont.String(R.string.s226404));
              else if (code.compareTo("410") == 0) down.mess = (this.down.mess + Cont.String(R.string.s226410));
              else this.down.mess = (this.down.mess + Cont.String(R.string.s2261) + " " + code);
              this.down.mess += ")";
            }
            this.task.flag = Cont.LINK_ERROR;
            Close();
            break;
          }

          rangeNotSatisfiable = true;
        } else if (codeClass.compareTo("5") == 0) {
          // Every 5xx ends the download with no retry.
          this.down.mess = (Cont.String(R.string.down5) + " (");
          if (code.compareTo("500") == 0) down.mess = (this.down.mess + Cont.String(R.string.s226500));
          else if (code.compareTo("502") == 0) down.mess = (this.down.mess + Cont.String(R.string.s226502));
          else if (code.compareTo("503") == 0) down.mess = (this.down.mess + Cont.String(R.string.s226503));
          else if (code.compareTo("504") == 0) down.mess = (this.down.mess + Cont.String(R.string.s226504));
          else this.down.mess = (this.down.mess + Cont.String(R.string.s2261) + " " + code);
          this.down.mess += ")";
          this.task.flag = Cont.LINK_ERROR;
          Close();
          break;
        }

        // Only thread 0 reads size, resume state and file name; the other threads use what it
        // stored in down.
        headerInfo:
        if (this.task.number == 0) {
          int contentRange = words.indexOf("Content-Range:");
          if (contentRange != -1)
            try {
              // The value is two words after the name: "Content-Range: bytes 0-99/1000" gives size
              // 1000. A parse failure falls back to Content-Length.
              String rangeValue = words.get(contentRange + 2);
              this.down.size = Long.parseLong(rangeValue.substring(rangeValue.indexOf("/") + 1));
            } catch (Throwable e) {
              contentRange = -1;
            }
          if (rangeNotSatisfiable) {
            // If the stored length already reaches the size, the file is complete. Otherwise range
            // becomes 1 and the retry omits the Range header; if it was 1 already, the download
            // fails.
            if (this.down.length >= this.down.size) { this.down.mess = Cont.String(R.string.new04); this.task.flag = Cont.LINK_FULL; }
            else {
              if (this.down.range != 1) { this.down.range = 1; Close(); continue; }
              this.down.mess = Cont.String(R.string.down4); this.task.flag = Cont.LINK_ERROR;
            }
            Close();
            break;
          }
          if (contentRange == -1) {
            // Without Content-Range, any code but 206 means the body starts at byte 0, so progress
            // resets and the down20 message is shown once.
            if (code.compareTo("206") != 0) {
              this.task.seek = 0L;
              this.down.length = 0L;
              if (this.down.resume == 0) {
                this.down.resume = 1;
                if (!this.down.silentflag) Cont.Mess(Cont.String(R.string.down20) + " " + this.down.name);
              }
            }

            int contentLength = words.indexOf("Content-Length:");
            // A missing or unparsable Content-Length leaves size 0, which later rules out
            // splitting.
            if (contentLength != -1) try { this.down.size = Long.parseLong(words.get(contentLength + 1)); }
              catch (Throwable e) {
                this.down.size = 0L;
              }
            else {
              this.down.size = 0L;
            }
          }

          // The name runs from after "filename=" to the end of its header line, then goes through
          // Replace1, trim, URL decoding and baseName.
          int namePos = rawHeader.indexOf("filename=");
          if (namePos != -1) {
            try {
              int nameEnd = rawHeader.indexOf("\r\n", namePos);
              if (nameEnd == -1) nameEnd = rawHeader.indexOf("\n", namePos);
              if (nameEnd == -1) nameEnd = rawHeader.length();
              if (nameEnd == -1) break headerInfo;
              this.down.httpname = Cont.Replace1(rawHeader.substring(namePos + 9, nameEnd)).trim();
            } catch (Throwable e) {
              this.down.httpname = "";
              break headerInfo;
            }
            try {
              // If decoding fails, the name stays undecoded.
              this.down.httpname = URLDecoder.decode(this.down.httpname, "UTF-8");
            } catch (Throwable e) {
            }
            this.down.httpname = baseName(this.down.httpname);
          } else {
            // A filename= query parameter is used only when an '&' ends its value.
            namePos = path.indexOf("filename=");
            if (namePos != -1) {
              try {
                int nameEnd = path.indexOf("&", namePos);
                if (nameEnd == -1) break headerInfo;
                this.down.httpname = Cont.Replace1(path.substring(namePos + 9, nameEnd)).trim();
              } catch (Throwable e) {
                this.down.httpname = "";
                break headerInfo;
              }
              try {
                this.down.httpname = URLDecoder.decode(this.down.httpname, "UTF-8");
              } catch (Throwable e) {
              }
              this.down.httpname = baseName(this.down.httpname);
            }
          }
        }
      } else {
        // A connection closed before the blank line, or a header past the limit, is tried again.
        Close(); Cont.Sleep(timeout); continue;
      }
      // Only a LINK_START task reads the body; a LINK_SIZE task stops further down.
      if (this.task.flag == Cont.LINK_START) {
        if (this.down.size >= Cont.LEN_MAX) ANote.Start(this.load.NOTE_BIGSIZE);

        boolean hasSize = (this.down.size != 0L);
        // Splitting needs a fresh download: nothing stored yet, a known size, resume unset and
        // range 0.
        boolean fresh = (this.down.length == 0L) & hasSize & (this.down.resume == 0);
        if ((this.down.range == 0) & fresh)
        {
          // With DOWN_ALGORITM 1 the peer picks the next part instead of splitting here.
          if (Pref.DOWN_ALGORITM() == 1) down.peer.goNext(load);
          else {
            boolean multiple = Hosts.getThreads(this.down) > 1;

            // the first thread splits the file among the other threads
            if (((this.task.number == 0) & multiple) & (this.down.peer.Size() == 1)) {
              // Example: size 1,000,000, 4 threads and a 512 KB minimum give minSize 524288. Four
              // parts would exceed the size, so threads becomes 1000000/524288 + 1 = 2, and one
              // part starts at 524288.
              long minSize = this.down.size / Hosts.getThreads(this.down);
              if (minSize < Pref.DOWN_MINSIZE() * 1024) minSize = Pref.DOWN_MINSIZE() * 1024;
              long threads = Hosts.getThreads(this.down);
              if (minSize * threads > this.down.size) threads = this.down.size / minSize + 1L;
              // Part i starts at i * minSize with an open end. Each part is registered in peer
              // before its thread starts, and the new thread sets its end to size - 1 after its
              // header.
              for (int index = 1; index < threads; index++) {
                Task part = new Task();
                part.flag = Cont.LINK_START;
                part.number = index;
                part.start = (index * minSize);
                part.seek = part.start;

                part.end = -1L;
                this.down.peer.Set(part);
                new Thrd(this.down, this.load, part).start();
              }
            }
          }
        }
        if (this.task.end == -1L) {
          // With size 0 the end stays -1, so end of stream later counts as completion.
          this.task.end = (this.down.size - 1L);
        }
        this.task.time = System.currentTimeMillis();
        try
        {
          while (true) { this.load.Save(this.task, data, dataLength);
            if (this.task.flag != Cont.LINK_START) break;
            Cont.Sleep(sleepTime);
            dataLength = input.read(data);
            if (!Back.Flag) {
              Close();
              return;
            }

            // With a known end, end of stream leaves LINK_START set, so the outer loop asks again
            // from task.seek; with no end the download is marked full.
            if (dataLength == -1)
            {
              if (this.task.end != -1L) break; this.down.mess = Cont.String(R.string.down6);
              this.task.flag = Cont.LINK_FULL; break;
            }
          }
        }
        catch (Throwable e) {
        }
        // Read errors and timeouts also lead to a new request, and each one counts toward
        // DOWN_ERRORS.
        Close();
        continue;
      }
      // A LINK_SIZE task has what it needs from the header and becomes LINK_STOP.
      if (this.task.flag == Cont.LINK_SIZE) this.task.flag = Cont.LINK_STOP;
      Close();
      break;
    }
    // Reached through break or the loop condition, never through the early returns.
    this.down.peer.Next(this.load, this.task);
  }
}
