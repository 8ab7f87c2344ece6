/*
 * Runs a Tor binary as a child process for the app and reports its SOCKS port to
 * TorrentServiceDispatcher. A "start" command, or a null intent after a sticky restart, installs
 * the bundled resources into a tor folder under the app's files directory and launches the process
 * on a single-thread pool. That thread then blocks in waitFor for the whole life of the process.
 * Two more single-thread pools drain stdout and stderr: the stdout reader records the auto-chosen
 * SOCKS port and sends "proxyStarted" once bootstrapping reaches 100%, and the waiting thread
 * sends "proxyStopped" when tor exits. torRunning stops a second launch, and the instance lock
 * guards torProcess across start, stop and exit.
 */
package tv.getsee.mobile.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.torproject.android.binary.TorResourceInstaller;

public class TorService extends Service {

    private static final Logger log = LoggerFactory.getLogger(StreamerService.class);

    private static final String TOR_SERVICE_COMMAND = "command";
    private static final String TOR_PORT = "port";

    /**
     * SOCKS port read from tor's log; 0 means not yet known, and onTorStop resets it to 0.
     */
    private AtomicInteger port;

    /**
     * True from the moment a start is accepted until preparation fails or the process exits.
     */
    private AtomicBoolean torRunning;

    private ExecutorService torLogsThreadPool;

    /**
     * Set in onCreate; holds the installed binary and geoip files, and is used as the process's
     * HOME.
     */
    private String torDirectoryPath;

    private ExecutorService torErrorThreadPool;

    private ExecutorService torThreadPool;

    /**
     * The live tor process or null; written only under the instance lock by runTor, terminateTor
     * and onTorStop.
     */
    private Process torProcess;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A START_STICKY service gets a null intent when the system recreates it, so tor is
            // started again in that case.
            if (intent == null) {
                log.info("Recieved null intent");
                startTorAsync();
            } else {
                String command = intent.getExtras().getString(TOR_SERVICE_COMMAND);
                // Commands other than "start" and "stop" are ignored; any exception in this
                // dispatch is logged and the service stays started.
                if ("start".equals(command)) {
                    startTorAsync();
                } else if ("stop".equals(command)) {
                    terminateTor();
                }
            }
        } catch (Throwable e) {
            log.warn("TorService onStartCommand Throwable: {}", e.getMessage(), e);
        }
        // START_STICKY asks the system to recreate the service after it is killed, which then
        // arrives as the null-intent case above.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // For example, a files directory of /data/app/files gives /data/app/files/tor.
        torDirectoryPath = getFilesDir().getAbsolutePath().concat("/tor");
        port = new AtomicInteger(0);
        torRunning = new AtomicBoolean(false);
        // Each pool has one thread: this one launches tor and then waits on it, so a queued second
        // launch could only run after the first process ends.
        torThreadPool = Executors.newFixedThreadPool(1);
        // stdout and stderr get separate readers so neither pipe fills and stalls tor while the
        // other is being read.
        torLogsThreadPool = Executors.newFixedThreadPool(1);
        torErrorThreadPool = Executors.newFixedThreadPool(1);
    }

    @Override
    public void onDestroy() {
        // tor and its readers end with the service.
        terminateTor();
        // shutdownNow interrupts the pool threads after terminateTor has destroyed the process.
        torThreadPool.shutdownNow();
        torLogsThreadPool.shutdownNow();
        torErrorThreadPool.shutdownNow();
        super.onDestroy();
    }

    /**
     * Creates the tor directory if needed and unpacks the bundled Tor resources into it; returns
     * the installer's result, or false if it throws, so the caller can clear torRunning.
     */
    private boolean prepareTor() {
        log.info("run oldStarts");
        File dir = new File(torDirectoryPath);
        // mkdirs returns false when the directory already exists, the usual case after the first
        // run, so only a real creation is logged.
        if (dir.mkdirs()) {
            log.info("create tor Directory");
        }
        log.info("run TorResourceInstaller");
        TorResourceInstaller torResourceInstaller = new TorResourceInstaller(getApplicationContext(), dir);
        try {
            return torResourceInstaller.installResources();
        } catch (Exception e) {
            log.warn("tor exception: {}", e.getMessage(), e);
            return false;
        }
    }


    /**
     * Accepts a start only when tor is not already running and runs the whole launch, wait and
     * cleanup sequence on torThreadPool.
     */
    private void startTorAsync() {
        synchronized (TorService.this) {
            // getAndSet checks and marks running in one step, so repeated "start" commands submit
            // at most one launch.
            if (!torRunning.getAndSet(true)) {
                torThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            boolean result = prepareTor();
                            if (result) {
                                // The order matters: runTor creates the process, onTorStart blocks
                                // until it exits, then onTorStop resets state; if runTor could not
                                // start a process, onTorStart's failure is logged and onTorStop
                                // still sends "proxyStopped".
                                runTor();
                                onTorStart();
                                onTorStop();
                            } else {
                                log.warn("tor can't prepare resources");
                                torRunning.set(false);
                            }
                        } catch (Throwable e) {
                            log.info("tor exception: {}", e.getMessage(), e);
                            // Also reached when runTor throws because a process is already held;
                            // torRunning is cleared so a later start can try again.
                            torRunning.set(false);
                        }
                    }
                });
            }
        }
    }

    /**
     * Builds tor's command line as alternating option-name and value arguments and starts the
     * process; a start failure is only logged and leaves torProcess null.
     */
    private synchronized void runTor() {
        if (torProcess != null) throw new IllegalStateException("tor already started");
        try {
            String cmd = torDirectoryPath.concat("/tor");
            List<String> torCommand = new ArrayList<>();
            torCommand.add(cmd);
            torCommand.add("GeoIPFile");
            torCommand.add(torDirectoryPath.concat("/geoip"));
            torCommand.add("GeoIPv6File");
            torCommand.add(torDirectoryPath.concat("/geoip6"));
            torCommand.add("SocksPort");
            // "auto" lets tor choose a free loopback port; handleStream learns the chosen value
            // from tor's log.
            torCommand.add("127.0.0.1:auto");
            torCommand.add("SafeSocks");
            torCommand.add("0");
            torCommand.add("TestSocks");
            torCommand.add(" 0");
            // These listener ports are fixed; only the SOCKS port is reported to the dispatcher.
            torCommand.add("HTTPTunnelPort");
            torCommand.add("8118");
            torCommand.add("ReducedConnectionPadding");
            torCommand.add("1");
            torCommand.add("TransPort");
            torCommand.add("9040");
            torCommand.add("DNSPort");
            torCommand.add("5400");
            torCommand.add("VirtualAddrNetwork");
            torCommand.add("10.192.0.0/10");
            torCommand.add("AutomapHostsOnResolve");
            torCommand.add("1");
            torCommand.add("DisableNetwork");
            torCommand.add("0");
            torCommand.add("UseBridges");
            torCommand.add("0");

            ProcessBuilder pb = new ProcessBuilder(torCommand);

            Map<String, String> environment = pb.environment();
            // HOME points at the tor folder, so anything tor places under its home directory stays
            // in app storage.
            environment.put("HOME", torDirectoryPath);

            log.info("run Process tor");
            torProcess = pb.start();

        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    private void onTorStart() {
        try {
            // The readers are started before waitFor because this thread blocks there until tor
            // exits.
            handleStream(torProcess.getInputStream());
            handleErrorStream(torProcess.getErrorStream());
            int exitCode = torProcess.waitFor();
            log.info("tor exit code: {}", exitCode);
        } catch (Exception io) {
            log.warn("tor exception: {}", io.getMessage(), io);
        }
    }

    /**
     * Clears the process, port and running flag under the lock so the next start sees clean state,
     * then sends "proxyStopped" so the dispatcher drops its proxy settings.
     */
    private void onTorStop() {
        synchronized (TorService.this) {
            torProcess = null;
            port.set(0);
            torRunning.set(false);
            log.info("tor stopped");
            Intent torStopped = new Intent(getApplicationContext(), TorrentServiceDispatcher.class);
            torStopped.putExtra("command", "proxyStopped");
            startService(torStopped);
        }
    }

    private void handleStream(final InputStream stream) {
        torLogsThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // The final "." matches any one character, so a line such as "... Socks listener
                // listening on port 41234." sets port to 41234.
                Pattern portPattern = Pattern.compile("^.*Socks listener listening on port (\\d+).$", Pattern.CASE_INSENSITIVE);
                Pattern donePattern = Pattern.compile("^.*Bootstrapped 100%: Done$", Pattern.CASE_INSENSITIVE);
                log.info("start input stream reader");
                Scanner scanner = new Scanner(stream);
                while (scanner.hasNextLine()) {
                    String line = scanner.nextLine();
                    log.info("tor: {}", line);
                    // Only the first matching line counts; once port is non-zero, later lines are
                    // not checked against portPattern.
                    if (port.get() == 0) {
                        Matcher matcher = portPattern.matcher(line);
                        if (matcher.matches()) {
                            final String portStr = matcher.group(1);
                            try {
                                port.set(Integer.parseInt(portStr));
                                log.info("tor port is: {}", port.get());
                            } catch (NumberFormatException ex) {
                                log.error("incorrect tor port: {}", portStr);
                            }
                        }
                    }
                    // donePattern is set to null after the first match, so "proxyStarted" is sent
                    // once per process.
                    if (donePattern != null && donePattern.matcher(line).matches()) {
                        // If the port line has not appeared yet, this sends 0, which the
                        // dispatcher logs and ignores.
                        onTorReady();
                        donePattern = null;
                    }
                }
                log.info("end input stream reader");
            }
        });
    }

    private void onTorReady() {
        Intent torStarted = new Intent(getApplicationContext(), TorrentServiceDispatcher.class);
        torStarted.putExtra("command", "proxyStarted");
        torStarted.putExtra("port", port.get());
        startService(torStarted);
    }

    /**
     * Destroys the process if there is one; the launch thread then returns from waitFor and
     * onTorStop finishes the cleanup, including clearing torRunning.
     */
    private void terminateTor() {
        synchronized (TorService.this) {
            if (torProcess != null) {
                try {
                    torProcess.destroy();
                    torProcess = null;
                } catch (Throwable e) {
                    log.warn("tor terminate err: {}", e.getMessage(), e);
                }
            }
        }
    }


    /**
     * Logs each stderr line at error level until tor closes the stream.
     */
    private void handleErrorStream(final InputStream stream) {
        torErrorThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                log.info("start error stream reader");
                Scanner scanner = new Scanner(stream);
                while (scanner.hasNextLine()) {
                    String line = scanner.nextLine();
                    log.error("tor_err: {}", line);
                }
                log.info("end error stream reader");
            }
        });
    }
}
