description Order a coffee
page Order
label What is your name?
edit name* Your name
check milk With milk
combo size Small|Medium|Large
button Next -> page Confirm
page Confirm
label Hello {name}, your coffee is on its way.
button Back -> back
button Done -> end
