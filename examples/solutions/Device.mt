description Speech, contacts, calendar, files and device facts
page Device
button Say hello -> speak Hello, this is your coffee house.|en-US
button Say it in Klingon -> speak Qapla|tlh
label Speech: {speech}
button Read contacts -> contacts
button Read contact 99 -> contact 99
label {contacts}
button Read calendar -> calendar
label {events}
button Open a file -> open txt
button Save a note -> save note.txt Two espressos, please.
button Download the menu -> download menu.txt
button Download a missing file -> download nothing.txt
label File: {file}
button Read NFC tags -> nfc
button Write an NFC tag -> nfcwrite Table 7 is served
label {nfc}
button Ring the bell -> play bell.wav
button Pause the bell -> audio 1
button Is it ringing -> audio 0
button Ring a missing bell -> play nothing.wav
label Audio: {audio}
button Device facts -> deviceinfo
label {device}
