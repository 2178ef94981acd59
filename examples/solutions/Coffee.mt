description Order a coffee
page Order
label What is your name?
edit name* Your name
check milk With milk
combo size Small|Medium|Large
button Add a note -> subpage Note
button Next -> page Confirm
page Confirm
label Hello {name}, your {size} coffee is on its way.
label {note}
button Back -> back
button Done -> end
button Pay now -> fail The payment service was restarted; start the order again.
page Note
label A note for the barista:
edit note Note
button Close -> close
