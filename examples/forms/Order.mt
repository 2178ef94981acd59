description Submit, refresh, exits and a wait
page Order
edit name* Your name
label Refreshed {refreshes} times
submit -> page Done
refresh
button Send and leave -> submit and exit
button Keep for later -> save and exit
button Think -> wait Thinking it over|1500
page Done
label Thank you, {name}.
