description An order table
page Orders
label Table 5 orders:
table order Item|Count
row Espresso|2
row Latte|1
row Tea|3
button Done -> end
