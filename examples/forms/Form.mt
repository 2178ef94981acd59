description Form controls
page Form
combo size Small|Medium|Large
multicombo extras Sugar|Cream|Cinnamon
slider strength 1|10
label {size}/{extras}/{strength}
button Note -> subpage Note
button Next -> page Two
page Two
label Two: {size}/{extras}/{strength}/{note}
page Note inplace
label A note in place
edit note Note
button Close -> close
