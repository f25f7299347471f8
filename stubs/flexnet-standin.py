#!/usr/bin/env python3
"""Stand-in for the FlexNet license server's tools (lmgrd with the ibmratl vendor daemon, and
lmutil), which can't be had here. The installer stand-in copies it into SERVER_INSTALLATION_LOCATION
as `lmgrd` and `lmutil`; it acts by the name it is called with, on the commands LMUTILHandler runs:

  lmgrd -c <license file> -l <log file>    records the server as up, serving that license file, in
                                           lmgrd.state beside the tools, and appends a START line
                                           to the log
  lmutil lmdown -q -c <license file>       records the server as down
  lmutil lmstat -a -c <license file | port@host>
                                           while up, the status computed from the license file
                                           (its SERVER and INCREMENT/FEATURE lines) and from the
                                           current checkouts
  lmutil lmver <path>                      the FlexNet version line

The current checkouts are the lines of the plain file `checkouts` beside the tools, written by a
user or a test; without it nothing is in use. Each line is
  <feature> <user> <host> <display> <licenses> <start as YYYY-MM-DDTHH:MM> <checkout data>
"""
import datetime
import os
import re
import sys

VERSION = "v11.16.4"
TOOLS = os.path.dirname(os.path.abspath(__file__))
STATE = os.path.join(TOOLS, "lmgrd.state")
CHECKOUTS = os.path.join(TOOLS, "checkouts")


def option(args, name):
    return args[args.index(name) + 1] if name in args else None


def read_state():
    """(license file, start time) while the server is up, else None."""
    if not os.path.exists(STATE):
        return None
    with open(STATE) as state:
        lines = state.read().split("\n")
    return (lines[1], lines[2]) if lines[0] == "up" else None


def parse_license_file(path):
    """The servers as (host, port) and the features as {name: (version, expiry, issued)}."""
    with open(path) as license_file:
        text = re.sub(r"\\\s*\n", " ", license_file.read())
    servers, features = [], {}
    for line in text.split("\n"):
        words = line.split()
        if len(words) >= 3 and words[0] == "SERVER":
            servers.append((words[1], words[3] if len(words) > 3 and words[3].isdigit() else "27000"))
        elif len(words) >= 6 and words[0] in ("INCREMENT", "FEATURE"):
            issued = 0 if words[5] == "uncounted" else int(words[5])
            version, expiry, total = features.get(words[1], (words[3], words[4], 0))
            features[words[1]] = (version, expiry, total + issued)
    return servers, features


def read_checkouts():
    if not os.path.exists(CHECKOUTS):
        return []
    with open(CHECKOUTS) as checkouts:
        return [line.split(None, 6) for line in checkouts if len(line.split()) >= 7]


def lmstat(target):
    now = datetime.datetime.now()
    print("lmutil - Copyright (c) 1989-2024 Flexera. All Rights Reserved.")
    print("Flexible License Manager status on " + now.strftime("%a %m/%d/%Y %H:%M"))
    print()
    state = read_state()
    if state is None:
        print("Error getting status: Cannot connect to license server system. (-15,570:111 \"Connection refused\")")
        return
    license_file = target if os.path.isfile(target) else state[0]
    servers, features = parse_license_file(license_file)
    master = servers[0][0]
    print("[Detecting lmgrd processes...]")
    print("License server status: " + ",".join(port + "@" + host for host, port in servers))
    print("    License file(s) on " + master + ": " + license_file + ":")
    print()
    for host, port in servers:
        print("%10s: license server UP%s %s" % (host, " (MASTER)" if host == master else "", VERSION))
    print()
    print("Vendor daemon status (on " + master + "):")
    print()
    print("   ibmratl: UP " + VERSION)
    print()
    print("Feature usage info:")
    print()
    checkouts = read_checkouts()
    for handle, checkout in enumerate(checkouts):
        checkout.append(str(101 + handle))
    for name, (version, expiry, issued) in features.items():
        users = [c for c in checkouts if c[0] == name]
        in_use = sum(int(c[4]) for c in users)
        print("Users of %s:  (Total of %d license%s issued;  Total of %d license%s in use)"
              % (name, issued, "" if issued == 1 else "s", in_use, "" if in_use == 1 else "s"))
        print()
        if not users:
            continue
        print("  \"%s\" v%s, vendor: ibmratl, expiry: %s" % (name, version, expiry))
        print("  floating license")
        print()
        for feature, user, host, display, licenses, start, data, handle in users:
            start = datetime.datetime.strptime(start, "%Y-%m-%dT%H:%M")
            line = "    %s %s %s %s (v%s) (%s/%s %s), start %s %d/%d %d:%02d" % (
                user, host, display, data.strip(), version, master, servers[0][1], handle,
                start.strftime("%a"), start.month, start.day, start.hour, start.minute)
            print(line + (", %s licenses" % licenses if int(licenses) > 1 else ""))
        print()


def main(args):
    name = os.path.basename(sys.argv[0])
    if name.startswith("lmgrd"):
        license_file, log = option(args, "-c"), option(args, "-l")
        now = datetime.datetime.now()
        with open(STATE, "w") as state:
            state.write("up\n%s\n%s\n" % (license_file, now.isoformat()))
        host = parse_license_file(license_file)[0][0][0]
        with open(log, "a") as log_file:
            log_file.write("%d-%d-%d %d:%d:%d,START,license server %s\n"
                           % (now.day, now.month, now.year, now.hour, now.minute, now.second, host))
        print("lmgrd: started the license server on " + host)
    elif args[0] == "lmdown":
        if read_state() is None:
            print("lmdown - Copyright (c) 1989-2024 Flexera. All Rights Reserved.")
            print("lmdown: Cannot connect to license server system.")
            return
        with open(STATE, "w") as state:
            state.write("down\n")
        print("lmdown - Copyright (c) 1989-2024 Flexera. All Rights Reserved.")
        print("1 FlexNet License Server shut down")
    elif args[0] == "lmstat":
        lmstat(option(args, "-c"))
    elif args[0] == "lmver":
        print("lmver - Copyright (c) 1989-2024 Flexera. All Rights Reserved.")
        print("FlexNet Licensing %s.0 build 293112 x64_lsb" % VERSION)


if __name__ == "__main__":
    main(sys.argv[1:])
