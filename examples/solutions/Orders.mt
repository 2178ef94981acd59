description An order table
page Orders
label Table 5 orders:
table order Item|Count|State
row Espresso|2|new
row Latte|1|new
row Tea|3|new
swipe right served
swipe left cancelled
drag
button Done -> end
