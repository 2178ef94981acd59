description Video, recording, turning the device and showing the page again
page Media
edit name Your name
label Video: {video}
button Play the clip -> video clip.mp4
button Is it playing -> video 0
button Play a missing clip -> video nothing.mp4
label Recording: {recording}
button Record -> record voice.3gp|1000
button Record nowhere -> record nowhere/voice.3gp|1000
label Turned: {orientation}, settings changed: {settingschanges}, shown again: {reshows}
label Arrived: {arrived}
button Arrive during layout -> async arrived|during the layout
button Details -> subpage Details
reload
page Details
label Some details
button Close -> close
