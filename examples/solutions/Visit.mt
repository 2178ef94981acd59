description Visit the coffee house
page Visit
image cup.png -> fullscreen
map place normal 280x150 -> pick
marker 47.0707 15.4395 Main square|Coffee since 1850
marker 47.0670 15.4420 Opera|Evening coffee
label Chosen: {place}
signature sig 280x100 pen #1A237E fill #FFF8E1
label {sig}
